// Stand-in for AppLovin's error codes (8.x API, not served in that form).
package com.applovin.sdk;

public class AppLovinErrorCodes {
    public static final int NO_FILL = 204;
}
