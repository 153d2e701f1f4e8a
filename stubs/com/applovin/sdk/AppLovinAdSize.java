// Stand-in for AppLovin's ad sizes (8.x API, not served in that form).
package com.applovin.sdk;

public enum AppLovinAdSize {
    INTERSTITIAL
}
