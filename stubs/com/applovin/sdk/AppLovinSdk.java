// Stand-in for the AppLovin SDK 8.x API that the adapter calls (the served 11.x differs): the ad
// service answers each load on the main looper with an ad.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AppLovinSdk {
    public static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static AppLovinSdk instance;
    private final AppLovinAdService adService = new AppLovinAdService();

    public static void initializeSdk(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
    }

    /**
     * Ignores settings and context here, whereas AppLovin applies the settings.
     */
    public static AppLovinSdk getInstance(AppLovinSdkSettings settings, Context context) {
        initializeSdk(context);
        return instance;
    }

    public AppLovinAdService getAdService() {
        return adService;
    }
}
