// Stand-in for AppLovin's rewarded interstitial (8.x API, not served in that form): preload loads
// an ad on the main looper; show plays it there (displayed, started, reward verified, watched to the
// end, hidden).
package com.applovin.adview;

import android.content.Context;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import java.util.Collections;

public class AppLovinIncentivizedInterstitial {
    private String userIdentifier;
    private AppLovinAd ad;

    public static AppLovinIncentivizedInterstitial create(Context context) {
        return new AppLovinIncentivizedInterstitial();
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    public boolean isAdReadyToDisplay() {
        return ad != null;
    }

    /**
     * Always loads an ad in this stub, unlike AppLovin, which may report failedToReceiveAd.
     */
    public void preload(final AppLovinAdLoadListener listener) {
        AppLovinSdk.MAIN.post(new Runnable() {
            @Override
            public void run() {
                ad = new AppLovinAd();
                listener.adReceived(ad);
            }
        });
    }

    public void show(Context context, final AppLovinAdRewardListener rewardListener,
            final AppLovinAdVideoPlaybackListener playbackListener, final AppLovinAdDisplayListener displayListener) {
        final AppLovinAd shown = ad;
        ad = null;
        AppLovinSdk.MAIN.post(new Runnable() {
            @Override
            public void run() {
                displayListener.adDisplayed(shown);
                playbackListener.videoPlaybackBegan(shown);
                // Every show verifies a reward here; AppLovin validates it with its server and may
                // reject it.
                rewardListener.userRewardVerified(shown, Collections.singletonMap("user", userIdentifier));
                playbackListener.videoPlaybackEnded(shown, 100, true);
                displayListener.adHidden(shown);
            }
        });
    }
}
