/*
 * Adapts a Vungle placement to the video mediation contract. The SDK is asked synchronously
 * whether the placement can play. Validation reports Success at once when it can, and otherwise
 * loads the ad and reports through the load callback. Showing plays the ad with the shared
 * VungleAdapter's ad config and maps play callbacks to started, completed, dismissed and error
 * events.
 */
package com.fyber.mediation.vungle.video;

import android.app.Activity;
import android.content.Context;

import com.fyber.ads.videos.mediation.TPNVideoValidationResult;
import com.fyber.ads.videos.mediation.VideoMediationAdapter;
import com.fyber.mediation.vungle.VungleAdapter;
import com.fyber.utils.FyberLogger;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;

/**
 * <p>Vungle video mediation adapter class</p>
 */
public class VungleVideoAdapter extends VideoMediationAdapter<VungleAdapter> {

    private final String logTag = VungleVideoAdapter.class.getSimpleName();
    private String placementId;
    private VungleAdapter request;

    /**
     * <p>Creates an instance of '{@link VungleVideoAdapter VungleVideoAdapter}'</p>
     *
     * @param request the {@link VungleAdapter} object associated with this video.
     */
    public VungleVideoAdapter(VungleAdapter request, String placementId) {
        super(request);
        this.request = request;
        // Used as the key for every canPlayAd, loadAd and playAd call in this adapter.
        this.placementId = placementId;
    }

    @Override
    public void validate(Context context) {
        if (Vungle.canPlayAd(placementId)) {
            reportResult(TPNVideoValidationResult.Success);
        } else {
            // The result is reported asynchronously, so validate returns before reportResult is
            // called on this path.
            Vungle.loadAd(placementId, new LoadAdCallback() {
                @Override
                public void onAdLoad(String id) {
                    FyberLogger.log(logTag, "Ad loaded for placement: " + id);
                    reportResult(TPNVideoValidationResult.Success);
                }

                @Override
                public void onError(String id, Throwable t) {
                    FyberLogger.log(logTag, "Error loading ad for placement: " + id);
                    // Any load error is reported as NoVideoAvailable, not as a network error.
                    reportResult(TPNVideoValidationResult.NoVideoAvailable);
                }
            });
        }
    }

    @Override
    public void show(Activity activity) {
        if (Vungle.canPlayAd(placementId)) {
            Vungle.playAd(placementId, request.getAdConfig(), new PlayAdCallback() {
                @Override
                public void onAdStart(String id) {
                    VungleVideoAdapter.this.onStarted();
                }

                @Override
                public void onAdEnd(String id, boolean completed, boolean isCTAClicked) {
                    // An ad closed before the end gives completed false, so only onDismissed fires
                    // and no completion is reported.
                    if (completed) {
                        onCompleted();
                    }
                    onDismissed();
                }

                @Override
                public void onError(String id, Throwable cause) {
                    // The outer qualifier is required, because the anonymous callback declares its
                    // own onError(String, Throwable), which hides the adapter's no-argument
                    // onError.
                    VungleVideoAdapter.this.onError();
                }
            });
        } else {
            // An unplayable placement at show time reports an error without any started or
            // dismissed events.
            onError();
        }
    }
}
