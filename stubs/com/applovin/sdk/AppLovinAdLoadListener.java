// Stand-in for AppLovin's AppLovinAdLoadListener (8.x API, not served in that form).
package com.applovin.sdk;

public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);
    void failedToReceiveAd(int errorCode);
}
