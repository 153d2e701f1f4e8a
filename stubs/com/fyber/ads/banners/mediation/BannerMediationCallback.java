// Stand-in for the Fyber SDK's banner base (the Fyber SDK is not served): request loads a banner of
// no particular size, display puts the loaded view into the activity.
package com.fyber.ads.banners.mediation;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import com.fyber.ads.MediationAd;
import com.fyber.ads.sizes.AdSize;
import java.util.Collections;
import java.util.List;

public class BannerMediationCallback<T> extends MediationAd<T> {
    private MediationBannerView banner;

    public BannerMediationCallback(T adapter) {
        super(adapter);
    }

    @Override
    public void request(Context context) {
        loadAd(context, Collections.<AdSize>emptyList());
    }

    @Override
    public void display(Activity activity) {
        if (banner == null) {
            event("show error: no banner");
            return;
        }
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(banner.getView());
        event("shown");
    }

    protected boolean loadAd(Context context, List<AdSize> sizes) {
        return false;
    }

    protected void setNoFill() {
        event("not available");
    }

    protected void setError(String message) {
        event("request error: " + message);
    }

    void tell(String event) {
        event(event);
    }

    protected void setAdLoaded(MediationBannerView view) {
        banner = view;
        view.callback = this;
        event("available");
    }
}
