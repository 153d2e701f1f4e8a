/*
 * Starts AppLovin mediation and hands out its ad handlers. start reads the SDK key from the
 * application's manifest meta-data and returns false early when b_2.c flags that key. Otherwise it
 * builds SDK settings with verbose logging from config and applies the "gdpr_consent" value: 1
 * sets consent true, 0 sets it false, and any other value leaves the privacy setting alone. It
 * then initializes the SDK and creates the interstitial and rewarded handlers that b() and f()
 * return, so those accessors give null until start succeeds. a(int) applies the same consent
 * mapping later, using the context that start stored.
 */
package com.fyber.mediation.applovin;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.fyber.mediation.annotations.AdapterDefinition;
import com.fyber.mediation.applovin.interstitial.AppLovinInterstitial;
import com.fyber.mediation.applovin.rewarded.AppLovinRewardedVideo;
import com.fyber.mediation.d_2;
import com.fyber.utils.FyberLogger;
import com.fyber.utils.b_2;

import java.util.Map;

/**
 * Main adapter class for AppLovin.
 */
@AdapterDefinition(
    version = "8.0.1-r1",
    apiVersion = 5,
    name = "AppLovin",
    sdkFeatures = {
        "banners",
        "blended"
    }
)
public class AppLovinAdapter extends d_2 {
    private static final String logTag = "a";
    private Map<String, Object> config;
    private AppLovinInterstitial interstitialAdapter;
    private AppLovinRewardedVideo rewardedAdapter;
    private Context context;

    public boolean start(Activity activity, Map<String, Object> config) {
        FyberLogger.c(logTag, "Starting mediation adapter AppLovin 8.0.1-r1");
        this.config = config;
        // Kept so a(int) can pass it to AppLovinPrivacySettings after start has returned; before
        // start it is null.
        this.context = activity;

        String applovinSdkKey = readSdkKey(activity);

        // readSdkKey gives null when the meta-data or the "applovin.sdk.key" entry is missing.
        // When this check is true, start returns before any SDK setup, so both handlers stay null.
        if (b_2.c(applovinSdkKey)) {
            FyberLogger.f(logTag, "SDK key value is not set in the AndroidManifest file of your application." +
                    " Adapter won't start");
            return false;
        }

        boolean isVerboseLoggingEnabled = isVerboseLogging();

        AppLovinSdkSettings settings = new AppLovinSdkSettings();
        settings.setVerboseLogging(isVerboseLoggingEnabled);

        // Without a "gdpr_consent" entry the default -1 comes back. For example, an empty config
        // gives -1, which logs the warning below and matches neither switch case, so no consent
        // call is made.
        int consentStatus = getGdprConsent();

        // applovin require opt-in consent to work properly, will display a warning if it's not provided.
        if (consentStatus != 1) {
            FyberLogger.f(logTag, "Applovin requires opt-in consent for the collection and use " +
                    "of personal data in order to work. The adapter will start, but your ability " +
                    "to receive ads might be limited.");
        }

        switch (consentStatus) {
            case 1:
                AppLovinPrivacySettings.setHasUserConsent(true, context);
                break;
            case 0:
                AppLovinPrivacySettings.setHasUserConsent(false, context);
                break;
        }

        // The SDK instance built with the settings goes only to the interstitial handler; the
        // rewarded handler gets the activity and the value of d().
        AppLovinSdk.initializeSdk(activity);

        AppLovinSdk sdk = AppLovinSdk.getInstance(settings, activity);

        interstitialAdapter = new AppLovinInterstitial(this, activity, sdk);
        rewardedAdapter = new AppLovinRewardedVideo(this, activity, d());

        return true;
    }

    @Override
    public String c() {
        return "AppLovin";
    }

    @Override
    public String e() {
        // Adapter version and SDK version, separated by ';'.
        return "8.0.1-r1;8.0.1";
    }

    @Override
    public com.fyber.ads.banners.mediation.b_2<AppLovinAdapter> a() {
        // Banners get no handler here, so this always returns null.
        return null;
    }

    @Override
    public AppLovinInterstitial b() {
        return interstitialAdapter;
    }

    @Override
    public AppLovinRewardedVideo f() {
        return rewardedAdapter;
    }

    // Returns null when the meta-data can't be read or has no key entry. Otherwise it returns the
    // value's toString, so a value stored as a number comes back as its decimal text.
    private String readSdkKey(Activity activity) {
        String toRet = null;
        Bundle metadata = getApplicationMetaData(activity);
        Object value = null;
        if (metadata != null) {
            value = metadata.get("applovin.sdk.key");
        }
        if (value != null) {
            toRet = value.toString();
        }
        return toRet;
    }

    private int getGdprConsent() {
        return d_2.a(config,
                "gdpr_consent", -1, Integer.class);
    }

    private boolean isVerboseLogging() {
        return d_2.a(config,
                "verbose.logging", false, Boolean.class);
    }

    // Uses the same 1/0 mapping as start and ignores other values. It relies on the context stored
    // by start.
    @Override
    protected void a(final int status) {
        switch (status) {
            case 1:
                AppLovinPrivacySettings.setHasUserConsent(true, context);
                break;
            case 0:
                AppLovinPrivacySettings.setHasUserConsent(false, context);
                break;
        }
    }

    // Returns null only when the package lookup fails. A missing metaData bundle is replaced with
    // an empty Bundle, so readSdkKey then finds no key instead of a null bundle.
    private Bundle getApplicationMetaData(Activity activity) {
        ApplicationInfo ai;

        try {
            ai = activity.getPackageManager().getApplicationInfo(
                    activity.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }

        if (ai.metaData == null) {
            ai.metaData = new Bundle();
        }
        return ai.metaData;
    }
}
