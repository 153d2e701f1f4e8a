// Stand-in for AppLovin's AppLovinAdDisplayListener (8.x API, not served in that form).
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {
    void adDisplayed(AppLovinAd ad);
    void adHidden(AppLovinAd ad);
}
