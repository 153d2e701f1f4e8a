/*
 * Connects one Tapjoy placement to the video mediation contract: validate requests content and
 * reports readiness, and show plays it. A request is posted to the main looper. The SDK callbacks
 * then turn into one validation result: Success, NetworkError or NoVideoAvailable. The requested
 * flag blocks duplicate requests while one is pending and is cleared on each of those results. The
 * video listener is registered only while content is showing, and dismissal triggers preloading of
 * the next video.
 */
package com.fyber.mediation.tapjoy.video;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fyber.ads.videos.mediation.TPNVideoValidationResult;
import com.fyber.ads.videos.mediation.VideoMediationAdapter;
import com.fyber.mediation.tapjoy.TapjoyAdapter;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJVideoListener;
import com.tapjoy.Tapjoy;

public class TapjoyVideoAdapter extends VideoMediationAdapter<TapjoyAdapter> implements TJPlacementListener, TJVideoListener {

    private final Activity activity;
    /**
     * Bound to the main looper, so the posted runnable in validate always runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Created inside the posted runnable and therefore null until the first request has run; show
     * dereferences it without a check.
     */
    private TJPlacement placement;
    /**
     * True from the moment validate posts a request until onContentReady, onRequestFailure or a
     * content-less onRequestSuccess clears it.
     */
    private boolean requested = false;

    public TapjoyVideoAdapter(TapjoyAdapter adapter, Activity activity) {
        super(adapter);
        this.activity = activity;

        // If the SDK is not connected yet, nothing is requested here, and loadVideo has to be
        // called later to start validation.
        if (Tapjoy.isConnected()) {
            loadVideo();
        }
    }

    public void loadVideo() {
        validate(this.activity);
    }

    @Override
    public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {

    }

    @Override
    public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {

    }

    @Override
    public void onContentDismiss(TJPlacement placement) {
        // The video listener is detached so that video events no longer reach this adapter between
        // shows.
        Tapjoy.setVideoListener(null);
        // Preload a new video after the current one was dismissed.
        validate(this.activity);
        onDismissed();
    }

    @Override
    public void onContentReady(TJPlacement placement) {
        requested = false;
        reportResult(TPNVideoValidationResult.Success);
    }

    @Override
    public void onContentShow(TJPlacement placement) {
        // Registered only while content is showing, so onVideoComplete and onVideoError map to
        // this show.
        Tapjoy.setVideoListener(this);
        onStarted();
    }

    @Override
    public void onRequestFailure(TJPlacement placement, TJError error) {
        requested = false;
        reportResult(TPNVideoValidationResult.NetworkError);
    }

    @Override
    public void onRequestSuccess(TJPlacement placement) {
        // When content is available, nothing is reported here, and the result arrives later
        // through onContentReady, so requested stays true until then.
        if (!placement.isContentAvailable()) {
            requested = false;
            reportResult(TPNVideoValidationResult.NoVideoAvailable);
        }
    }

    @Override
    public void onVideoComplete() {
        onCompleted();
    }

    @Override
    public void onVideoStart() {

    }

    @Override
    public void onVideoError(int errorCode) {
        onError();
    }

    @Override
    public void validate(Context context) {
        if (placement != null && placement.isContentReady()) {
            reportResult(TPNVideoValidationResult.Success);
        } else if (!requested) {
            // Placement creation and the request run on the main looper, even when validate is
            // called from another thread. The flag is set before posting, so a second validate
            // before the runnable runs sends no second request.
            requested = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    placement = Tapjoy.getPlacement(adapter.getVideoPlacementName(), TapjoyVideoAdapter.this);
                    placement.setMediationName("fyber");
                    placement.setAdapterVersion("4.1.0");
                    placement.requestContent();
                }
            });

        }
    }

    @Override
    public void show(Activity activity) {
        placement.showContent();
    }
}
