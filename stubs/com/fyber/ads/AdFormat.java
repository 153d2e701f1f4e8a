// Stand-in for the Fyber SDK's ad formats (the Fyber SDK is not served).
package com.fyber.ads;

public enum AdFormat {
    BANNER, INTERSTITIAL, OFFER_WALL
}
