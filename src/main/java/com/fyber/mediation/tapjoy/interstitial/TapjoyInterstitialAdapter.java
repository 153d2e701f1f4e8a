/*
 * Loads and shows a Tapjoy placement as a Fyber interstitial. If the current placement's content
 * is ready, checkForAds reports availability at once. Otherwise it requests content on the main
 * thread, and the requested flag keeps this to one request at a time. Tapjoy's listener callbacks
 * clear that flag when a request ends without content, fails, or finishes with content ready, and
 * they report adNotAvailable, reportLoadError or adAvailable. showAd uses the placement from the
 * last request, so checkForAds must have created one first.
 */
package com.fyber.mediation.tapjoy.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fyber.ads.interstitials.mediation.InterstitialBaseAd;
import com.fyber.mediation.tapjoy.TapjoyAdapter;
import com.fyber.utils.FyberLogger;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

public class TapjoyInterstitialAdapter extends InterstitialBaseAd<TapjoyAdapter> implements TJPlacementListener {

    private static final String logTag = "a";
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True while a content request is in flight, so repeated checks do not start duplicate
     * requests.
     */
    private boolean requested = false;
    private TJPlacement placement;


    public TapjoyInterstitialAdapter(TapjoyAdapter adapter) {
        super(adapter);
    }


    @Override
    protected void checkForAds(final Context context) {
        if (placement != null && placement.isContentReady()) {
            adAvailable();
        } else if (!requested) {
            // Set before posting, so a second check before the runnable runs sends no second
            // request.
            requested = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The context data name wins. Otherwise the configured name is used. If both
                    // are empty, a load error is reported and requested is cleared, so a later
                    // check can retry.
                    String placementName = getContextData().get("tpn_placement_id");
                    if (placementName == null || placementName.equals("")) {
                        FyberLogger.info(logTag, "No placement id found in context data, falling back to configs.");
                        if (TapjoyInterstitialAdapter.this.adapter.getInterstitialPlacementName() != null &&
                                !TapjoyInterstitialAdapter.this.adapter.getInterstitialPlacementName().equals(""))
                            placementName = TapjoyInterstitialAdapter.this.adapter.getInterstitialPlacementName();
                        else {
                            requested = false;
                            reportLoadError("no_placement_id");
                            return;
                        }
                    }
                    // Each request gets a fresh placement with this adapter as its listener,
                    // replacing any earlier one.
                    placement = Tapjoy.getPlacement(placementName, TapjoyInterstitialAdapter.this);
                    placement.setMediationName("fyber");
                    placement.setAdapterVersion("4.1.0");
                    placement.requestContent();
                }
            });
        }
    }

    @Override
    protected void showAd(final Activity activity) {
        placement.showContent();
    }

    @Override
    public void onRequestSuccess(TJPlacement tjPlacement) {
        // Success without content ends the request as unavailable. With content, nothing happens
        // here: requested stays set and availability waits for onContentReady.
        if (!tjPlacement.isContentAvailable()) {
            requested = false;
            FyberLogger.info(logTag, "No Tapjoy interstitials available");
            adNotAvailable();
        }
    }

    @Override
    public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
        requested = false;
        reportLoadError("Tapjoy interstitial request failed");
    }

    @Override
    public void onContentReady(TJPlacement tjPlacement) {
        // Cleared so that a later check can request again once this content is no longer ready.
        requested = false;
        adAvailable();
    }

    @Override
    public void onContentShow(TJPlacement tjPlacement) {
        adShown();
    }

    @Override
    public void onContentDismiss(TJPlacement tjPlacement) {
        adClosed();
    }

    /**
     * Purchase and reward requests are ignored by this adapter.
     */
    @Override
    public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String productId) {
    }

    @Override
    public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String itemId, int quantity) {
    }

}
