package com.fyber.mediation.vungle.interstitial;

import android.app.Activity;
import android.content.Context;

import com.fyber.ads.interstitials.mediation.InterstitialBaseAd;
import com.fyber.mediation.vungle.VungleAdapter;
import com.fyber.utils.FyberLogger;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;

/**
 * <p>The adapter class to Vungle interstitial mediation network</p>
 */
public class VungleInterstitialAdapter extends InterstitialBaseAd<VungleAdapter> {

    private final String logTag = VungleInterstitialAdapter.class.getSimpleName();
    private String placementId;
    /**
     * Kept so the AdConfig is read at show time.
     */
    private VungleAdapter request;

    /**
     * <p>Creates an instance of {@link VungleInterstitialAdapter} bound to the Vungle mediation adapter</p>
     *
     * @param request the {@link VungleAdapter} object associated with this interstitial
     */
    public VungleInterstitialAdapter(VungleAdapter request, String placementId) {
        super(request);
        this.request = request;
        this.placementId = placementId;
    }

    @Override
    protected void load(Context context) {
        // If the SDK already has a playable ad for this placement, load reports at once without
        // another load.
        if (Vungle.canPlayAd(placementId)) {
            onLoaded();
        } else {
            //placement Id is needed
            Vungle.loadAd(placementId, new LoadAdCallback() {
                @Override
                public void onAdLoad(String id) {
                    FyberLogger.log(logTag, "Ad loaded for placement: " + id);
                    onLoaded();
                }

                @Override
                public void onError(String id, Throwable t) {
                    FyberLogger.log(logTag, "Error loading ad for placement: " + id);
                    // Every load error is reported only as a failed load, whatever the cause.
                    onLoadFailed();
                }
            });

        }
    }

    @Override
    protected void show(Activity activity) {
        // Playability is checked again here instead of trusting the earlier load result. When the
        // ad is not playable, the show fails with a fixed message and playAd is never called.
        if (Vungle.canPlayAd(placementId)) {
            Vungle.playAd(placementId, request.getAdConfig(), new PlayAdCallback() {
                @Override
                public void onAdStart(String id) {
                    onStarted();
                }

                @Override
                public void onAdEnd(String id, boolean completed, boolean isCTAClicked) {
                    // A call-to-action click is reported as a click, as an interstitial has no
                    // reward. onDismissed runs either way, always after the click.
                    if (isCTAClicked) {
                        onAdClicked();
                    }
                    onDismissed();
                }

                @Override
                public void onError(String id, Throwable cause) {
                    onShowFailed(cause.getMessage());
                }
            });
        } else {
            onShowFailed("Interstitial is not ready");
        }
    }
}
