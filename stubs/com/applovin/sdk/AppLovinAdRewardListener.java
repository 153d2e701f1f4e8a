// Stand-in for AppLovin's AppLovinAdRewardListener (8.x API, not served in that form).
package com.applovin.sdk;

public interface AppLovinAdRewardListener {
    void userRewardVerified(AppLovinAd ad, java.util.Map response);
    void userOverQuota(AppLovinAd ad, java.util.Map response);
    void userRewardRejected(AppLovinAd ad, java.util.Map response);
    void validationRequestFailed(AppLovinAd ad, int errorCode);
    void userDeclinedToViewAd(AppLovinAd ad);
}
