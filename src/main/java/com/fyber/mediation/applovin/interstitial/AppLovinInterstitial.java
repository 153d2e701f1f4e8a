/*
 * Connects AppLovin interstitials to the mediation base class. a(Context) checks whether an ad is
 * already ready and calls g() if so; otherwise it asks the SDK's ad service for the next
 * interstitial, with this object as the load listener. Load results map to g() on receipt, h() on
 * no fill and c(...) for any other error. a(Activity) creates a dialog with this object as its
 * load, display and click listener and shows it, or calls b(...) when nothing is ready. Click,
 * display and hide callbacks forward to d(), f() and e().
 */
package com.fyber.mediation.applovin.interstitial;

import android.app.Activity;
import android.content.Context;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinErrorCodes;
import com.applovin.sdk.AppLovinSdk;
import com.fyber.ads.interstitials.d.a_2;
import com.fyber.mediation.applovin.AppLovinAdapter;
import com.fyber.utils.FyberLogger;

import java.lang.ref.WeakReference;

/**
 * Encapsulate AppLovin Interstitial ads specs.
 */
public class AppLovinInterstitial extends a_2<AppLovinAdapter> implements
        AppLovinAdLoadListener, AppLovinAdDisplayListener, AppLovinAdClickListener {

    private static final String logTag = "a";

    /**
     * Held weakly so this handler does not keep the activity alive. a(Context) reads it and calls
     * c(...) once it has been collected, and it ignores its own context argument.
     */
    private final WeakReference<Activity> activityRef;
    private AppLovinSdk sdk;

    public AppLovinInterstitial(final AppLovinAdapter adapter, final Activity activity, final AppLovinSdk sdk) {
        super(adapter);
        activityRef = new WeakReference<Activity>(activity);
        this.sdk = sdk;
    }

    @Override
    public void a(final Activity activity) {
        if (AppLovinInterstitialAd.isAdReadyToDisplay(activity)) {
            AppLovinInterstitialAdDialog interstitialAd = AppLovinInterstitialAd.create(sdk, activity);
            interstitialAd.setAdLoadListener(this);
            interstitialAd.setAdDisplayListener(this);
            interstitialAd.setAdClickListener(this);
            interstitialAd.show();
        } else {
            b("Trying to show not available ad!");
        }
    }

    @Override
    protected void a(final Context context) {
        Activity activity = activityRef.get();
        if (activity != null) {

            if (AppLovinInterstitialAd.isAdReadyToDisplay(activity)) {
                g();
            } else {
                // Results come back to adReceived or failedToReceiveAd on this object.
                sdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, this);
            }

        } else {
            c("The activity reference is null");
        }
    }

    // AppLovinAdClickListener

    @Override
    public void adClicked(AppLovinAd ad) {
        FyberLogger.a(logTag, "AppLovin adClicked");
        d();
    }

    // AppLovinAdDisplayListener

    @Override
    public void adDisplayed(final AppLovinAd appLovinAd) {
        FyberLogger.a(logTag, "AppLovin adDisplayed");
        f();
    }


    @Override
    public void adHidden(final AppLovinAd appLovinAd) {
        FyberLogger.a(logTag, "AppLovin adHidden");
        e();
    }

    // AppLovinAdLoadListener

    @Override
    public void adReceived(AppLovinAd ad) {
        FyberLogger.a(logTag, "AppLovin adReceived");
        g();
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        // Only NO_FILL goes to h(). Any other code goes to c() with the code in the message; for
        // example, errorCode 5 gives "AppLovin failedToReceiveAd with errorCode 5".
        if (errorCode == AppLovinErrorCodes.NO_FILL) {
            FyberLogger.a(logTag, "AppLovin failedToReceiveAd: No Fill");
            h();
        } else {
            c("AppLovin failedToReceiveAd with errorCode " + errorCode);
        }
    }
}
