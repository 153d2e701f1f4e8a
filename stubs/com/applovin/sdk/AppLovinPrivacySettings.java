// Stand-in for AppLovin's privacy settings (8.x API, not served in that form).
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    private static Boolean userConsent;

    public static void setHasUserConsent(boolean consent, Context context) {
        // Stored but unused, unlike AppLovin.
        userConsent = consent;
    }
}
