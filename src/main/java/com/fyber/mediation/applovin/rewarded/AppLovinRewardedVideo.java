package com.fyber.mediation.applovin.rewarded;

import android.app.Activity;
import android.content.Context;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinErrorCodes;
import com.fyber.ads.videos.mediation.TPNVideoValidationResult;
import com.fyber.mediation.applovin.AppLovinAdapter;
import com.fyber.utils.FyberLogger;

import java.util.Map;

/**
 * Encapsulates playback of rewarded videos.
 */
public class AppLovinRewardedVideo extends com.fyber.ads.videos.mediation.a_2<AppLovinAdapter>
        implements AppLovinAdRewardListener, AppLovinAdVideoPlaybackListener,
        AppLovinAdDisplayListener, AppLovinAdLoadListener {

    private static final String logTag = "a";

    private AppLovinIncentivizedInterstitial incentivizedAd;

    private boolean rewardVerified = false;
    private boolean videoCompleted = false;

    public AppLovinRewardedVideo(AppLovinAdapter adapter, Activity activity, String zone) {
        super(adapter);

        // One incentivized object is created and reused for every play. Preloading in the
        // constructor lets an ad be ready before the first a(Context).
        incentivizedAd = AppLovinIncentivizedInterstitial.create(activity);

        // set the user identifier used by this object
        incentivizedAd.setUserIdentifier(zone);

        preloadAd();
    }

    @Override
    public void a(Context context) {
        // report whether a video is ready to display
        a( incentivizedAd.isAdReadyToDisplay() ?
                TPNVideoValidationResult.Success : TPNVideoValidationResult.NoVideoAvailable );

        // Flags reset so a new play starts unverified and incomplete.
        rewardVerified = false;
        videoCompleted = false;
    }

    //AppLovinAdRewardListener
    @Override
    public void userRewardVerified(final AppLovinAd appLovinAd, final Map map) {
        // AppLovin servers validated the reward.
        rewardVerified = true;
    }

    @Override
    public void userOverQuota(final AppLovinAd appLovinAd, final Map map) {
        // AppLovin servers say the user has gone over quota for the given period.
        rewardVerified = false;
    }

    @Override
    public void userRewardRejected(final AppLovinAd appLovinAd, final Map map) {
        // AppLovin servers say something went wrong with the reward
        rewardVerified = false;
    }

    @Override
    public void validationRequestFailed(final AppLovinAd appLovinAd, int errorCode) {
        // AppLovin determined that they were unable to validate the reward.
        rewardVerified = false;
    }

    @Override
    public void userDeclinedToViewAd(final AppLovinAd appLovinAd) {
        g();
    }

    //AppLovinAdVideoPlaybackListener

    @Override
    public void videoPlaybackBegan(final AppLovinAd appLovinAd) { }

    @Override
    public void videoPlaybackEnded(final AppLovinAd appLovinAd, final double percentViewed, final boolean fullyWatched) {
        // fullyWatched will be true only if the video played was 100%.
        this.videoCompleted = fullyWatched;
    }

    @Override
    public void a(Activity activity) {
        if (incentivizedAd.isAdReadyToDisplay()) {
            // This object serves as reward, playback and display listener. i() is called right
            // after show, not from adDisplayed.
            incentivizedAd.show(activity, this, this, this);
            i();
        } else {
            h();
        }
    }

    //AppLovinAdDisplayListener

    @Override
    public void adDisplayed(AppLovinAd ad) {
    }

    @Override
    public void adHidden(AppLovinAd ad) {
        // Both conditions are required. For example, a server-verified reward with only 80%
        // watched does not call j().
        if (rewardVerified && videoCompleted) {
            j();
        }
        // Cleared after every hide so a stale verification cannot carry into the next play.
        rewardVerified = false;
        videoCompleted = false;

        // Preload the next incentivized video ad
        preloadAd();

        g();
    }

    //AppLovinAdLoadListener

    @Override
    public void adReceived(AppLovinAd ad) {
        FyberLogger.f(logTag, "Load listener: ad received");
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        // No fill is only logged, with no result reported. Other errors report Error.
        if (errorCode == AppLovinErrorCodes.NO_FILL) {
            FyberLogger.f(logTag, "Load listener: no fill");
        } else {
            FyberLogger.f(logTag, "Load listener: error");
            a(TPNVideoValidationResult.Error);
        }
    }

    void preloadAd() {
        // Preload an incentivized video
        incentivizedAd.preload(this);
    }
}
