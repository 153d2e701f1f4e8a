// Stand-in for the Fyber SDK's own banner (the Fyber SDK and its ad service are not served): a
// request answers on the main looper that a banner is ready, a plain view: a solid coloured box
// with the word "Ad".
package com.fyber.ads.banners;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import com.fyber.Fyber;
import com.fyber.TaskRunner;
import com.fyber.ads.banners.mediation.BannerMediationCallback;
import com.fyber.ads.banners.mediation.MediationBannerView;
import com.fyber.ads.sizes.AdSize;
import java.util.List;

public class FyberBanner extends BannerMediationCallback<Fyber> {
    public FyberBanner() {
        super(Fyber.getInstance());
    }

    @Override
    protected boolean loadAd(Context context, List<AdSize> sizes) {
        final TextView view = new TextView(context);
        view.setText("Ad");
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0xFF3F51B5);
        view.setMinHeight(Math.round(50 * context.getResources().getDisplayMetrics().density));
        TaskRunner.run(new Runnable() {
            @Override
            public void run() {
                setAdLoaded(new MediationBannerView() {
                    @Override
                    public View getView() {
                        return view;
                    }
                });
            }
        });
        return true;
    }
}
