// Stand-in for the Tapjoy SDK (not served): connect succeeds on the main looper; placements are
// filled there and play a video when shown.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.Hashtable;

public class Tapjoy {
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    static TJVideoListener videoListener;
    private static boolean connected;
    private static String userConsent;

    public static boolean isConnected() {
        return connected;
    }

    public static void setDebugEnabled(boolean enabled) {
    }

    /**
     * The SDK key and options are ignored and connecting always succeeds, where Tapjoy can call
     * onConnectFailure.
     */
    public static boolean connect(Context context, String sdkKey, Hashtable<String, ?> options,
            final TJConnectListener listener) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                listener.onConnectSuccess();
            }
        });
        return true;
    }

    public static void setActivity(Activity activity) {
    }

    public static void setUserConsent(String consent) {
        userConsent = consent;
    }

    public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
        return new TJPlacement(name, listener);
    }

    public static void setVideoListener(TJVideoListener listener) {
        videoListener = listener;
    }
}
