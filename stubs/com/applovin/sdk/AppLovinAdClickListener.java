// Stand-in for AppLovin's AppLovinAdClickListener (8.x API, not served in that form).
package com.applovin.sdk;

public interface AppLovinAdClickListener {
    void adClicked(AppLovinAd ad);
}
