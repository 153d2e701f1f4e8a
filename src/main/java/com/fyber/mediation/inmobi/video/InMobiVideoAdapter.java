/*
 * Bridges an InMobi interstitial, used as a video ad, into the Fyber video mediation flow, with
 * the placement id fixed as a long at construction. checkForVideos posts loadInterstitial to the
 * main thread, which creates a new InMobiInterstitial with this object as its listener and starts
 * a load. Load outcomes come back as validation results: success, or a failure mapped from the
 * status code. After a load, startVideo shows the ad. Display, reward completion, dismissal and
 * display failure then become videoStarted, videoCompleted, videoClosed and videoError.
 */
package com.fyber.mediation.inmobi.video;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fyber.Fyber;
import com.fyber.ads.videos.mediation.VideoMediationAd;
import com.fyber.ads.videos.mediation.TPNVideoValidationResult;
import com.fyber.mediation.inmobi.InmobiAdapter;
import com.fyber.utils.FyberLogger;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;

import java.util.HashMap;
import java.util.Map;

public class InMobiVideoAdapter extends VideoMediationAd<InmobiAdapter> implements InMobiInterstitial.InterstitialAdListener2
{

    private static final String logTag = "a";
    /**
     * Main-looper handler, so loading runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Activity activity;
    private final long placementId;

    /**
     * Replaced on every check, so a later check drops any instance loaded earlier.
     */
    private InMobiInterstitial interstitial;


    public InMobiVideoAdapter(final InmobiAdapter adapter, final Activity activity, final long placementId)
    {
        super(adapter);
        this.activity = activity;
        this.placementId = placementId;
    }


    @Override
    public void checkForVideos(final Context context)
    {
        // Loading is deferred, and the result reaches the base class later through
        // sendValidationResult in the listener methods.
        this.handler.post(new Runnable() {
            @Override
            public void run()
            {
                loadInterstitial();
            }
        });
    }


    private void loadInterstitial()
    {
        // The id is used as given from the constructor. Unlike the interstitial adapter, nothing
        // is validated or reported here.
        this.interstitial = new InMobiInterstitial(this.activity, this.placementId, this);

        final Map<String, String> extras = new HashMap<String, String>(2);
        extras.put("tp", "c_sponsorpay");
        extras.put("tp-ver", Fyber.VERSION);

        this.interstitial.setExtras(extras);
        this.interstitial.load();
    }


    @Override
    public void startVideo(final Activity activity)
    {
        // An ad that was never created, or is not ready, reports videoError instead of being
        // shown.
        if (this.interstitial != null && this.interstitial.isReady()) {
            this.interstitial.show();
        } else {
            FyberLogger.info(logTag, "Video ad has expired. Make a new request");
            videoError();
        }
    }


    @Override
    public void onAdReceived(final InMobiInterstitial inMobiInterstitial)
    {
        //NOOP
    }


    @Override
    public void onAdLoadFailed(final InMobiInterstitial inMobiInterstitial, final InMobiAdRequestStatus adRequestStatus)
    {

        final InMobiAdRequestStatus.StatusCode errorCode = adRequestStatus.getStatusCode();

        // Unreachable network and server errors both map to NetworkError, and a timeout maps to
        // Timeout. No fill maps to NoVideoAvailable without an error log, and any other code maps
        // to Error.
        switch (errorCode)
        {
            case NETWORK_UNREACHABLE:
                FyberLogger.error(logTag, "InMobi error: NETWORK_UNREACHABLE");
                sendValidationResult(TPNVideoValidationResult.NetworkError);
                break;
            case REQUEST_TIMED_OUT:
                FyberLogger.error(logTag, "InMobi error: REQUEST_TIMED_OUT");
                sendValidationResult(TPNVideoValidationResult.Timeout);
                break;
            case NO_FILL:
                sendValidationResult(TPNVideoValidationResult.NoVideoAvailable);
                break;
            case SERVER_ERROR:
                FyberLogger.error(logTag, "InMobi error: SERVER_ERROR");
                sendValidationResult(TPNVideoValidationResult.NetworkError);
                break;
            default:
                FyberLogger.error(logTag, "InMobi error: Unknown error");
                sendValidationResult(TPNVideoValidationResult.Error);
        }
    }


    @Override
    public void onAdLoadSucceeded(final InMobiInterstitial inMobiInterstitial)
    {
        // Success only means the ad has loaded; playback starts in startVideo.
        sendValidationResult(TPNVideoValidationResult.Success);
    }


    @Override
    public void onAdInteraction(final InMobiInterstitial inMobiInterstitial, final Map<Object, Object> map)
    {
        //NOOP
    }


    @Override
    public void onAdDisplayed(final InMobiInterstitial inMobiInterstitial)
    {
        videoStarted();
    }


    @Override
    public void onAdDisplayFailed(final InMobiInterstitial inMobiInterstitial)
    {
        videoError();
    }


    @Override
    public void onAdWillDisplay(final InMobiInterstitial inMobiInterstitial)
    {
        //NOOP
    }


    @Override
    public void onAdDismissed(final InMobiInterstitial inMobiInterstitial)
    {
        videoClosed();
    }


    @Override
    public void onUserLeftApplication(final InMobiInterstitial inMobiInterstitial)
    {
        //NOOP
    }


    @Override
    public void onAdRewardActionCompleted(final InMobiInterstitial inMobiInterstitial, final Map<Object, Object> map)
    {
        // Finishing the reward action is what the base class receives as video completion.
        videoCompleted();
    }
}
