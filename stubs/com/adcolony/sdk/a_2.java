// Stand-in for AdColony's obfuscated rewarded-ad calls (not served): a(l) sets the reward listener,
// a(zone, listener, options) requests a rewarded ad, filled on the main looper for a configured zone.
package com.adcolony.sdk;

public class a_2 {
    static l rewardListener;

    public static boolean a(l listener) {
        rewardListener = listener;
        return true;
    }

    public static boolean a(final String zoneId, final h listener, b_2 options) {
        AdColony.MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (AdColony.zones.contains(zoneId)) {
                    listener.h(new g(listener));
                } else {
                    listener.a(new m(zoneId));
                }
            }
        });
        return true;
    }
}
