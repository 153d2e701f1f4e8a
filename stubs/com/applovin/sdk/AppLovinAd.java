// Stand-in for an AppLovin ad (8.x API, not served in that form).
package com.applovin.sdk;

public class AppLovinAd {
}
