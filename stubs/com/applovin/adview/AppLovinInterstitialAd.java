// Stand-in for AppLovin's interstitial (8.x API, not served in that form): ready once the ad service
// has loaded an ad.
package com.applovin.adview;

import android.content.Context;
import com.applovin.sdk.AppLovinAdService;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAd {
    public static boolean isAdReadyToDisplay(Context context) {
        return AppLovinAdService.loadedInterstitial != null;
    }

    public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
        return new AppLovinInterstitialAdDialog();
    }
}
