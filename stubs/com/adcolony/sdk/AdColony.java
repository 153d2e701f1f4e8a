// Stand-in for the AdColony SDK (not served): configure remembers the zones; a request for a
// configured zone is filled on the main looper, any other zone is not.
package com.adcolony.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AdColony {
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    static final Set<String> zones = new HashSet<>();
    private static AdColonyAppOptions options = new AdColonyAppOptions();

    public static String getSDKVersion() {
        return "3.3.4";
    }

    public static boolean configure(Activity activity, AdColonyAppOptions appOptions, String appId, String[] zoneIds) {
        options = appOptions;
        zones.addAll(Arrays.asList(zoneIds));
        return true;
    }

    public static AdColonyAppOptions getAppOptions() {
        return options;
    }

    public static boolean setAppOptions(AdColonyAppOptions appOptions) {
        options = appOptions;
        return true;
    }

    /**
     * Fills any configured zone at once, with no network request, unlike AdColony, which fetches
     * each ad from its servers.
     */
    public static boolean requestInterstitial(final String zoneId, final AdColonyInterstitialListener listener) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (zones.contains(zoneId)) {
                    listener.h(new AdColonyInterstitial(listener));
                } else {
                    listener.a(new AdColonyZone(zoneId));
                }
            }
        });
        return true;
    }
}
