// Stand-in for the Vungle 6 SDK (not served): loadAd loads the placement on the main looper;
// playAd plays it there to its end (with a tap on its call-to-action when a test has set
// callToActionClicked for it).
package com.vungle.warren;

import android.os.Handler;
import android.os.Looper;
import java.util.HashSet;
import java.util.Set;

public class Vungle {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Set<String> loaded = new HashSet<>();
    /** Set by a test: the user taps the call-to-action of the next ad played. */
    public static boolean callToActionClicked;

    public static boolean canPlayAd(String placementId) {
        return loaded.contains(placementId);
    }

    /**
     * Always loads, where Vungle can call onError, for example when no ad fills.
     */
    public static void loadAd(final String placementId, final LoadAdCallback callback) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                loaded.add(placementId);
                callback.onAdLoad(placementId);
            }
        });
    }

    public static void playAd(final String placementId, AdConfig config, final PlayAdCallback callback) {
        loaded.remove(placementId);
        final boolean clicked = callToActionClicked;
        callToActionClicked = false;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                callback.onAdStart(placementId);
                callback.onAdEnd(placementId, true, clicked);
            }
        });
    }
}
