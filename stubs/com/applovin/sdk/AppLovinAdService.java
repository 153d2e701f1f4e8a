// Stand-in for AppLovin's ad service (8.x API, not served in that form): a load answers with an ad
// on the main looper, which the interstitial then shows.
package com.applovin.sdk;

public class AppLovinAdService {
    /** The interstitial ad loaded and not yet shown, or null. */
    public static AppLovinAd loadedInterstitial;

    /**
     * Never fails in this stub; AppLovin can report NO_FILL.
     */
    public void loadNextAd(AppLovinAdSize size, final AppLovinAdLoadListener listener) {
        AppLovinSdk.MAIN.post(new Runnable() {
            @Override
            public void run() {
                loadedInterstitial = new AppLovinAd();
                listener.adReceived(loadedInterstitial);
            }
        });
    }
}
