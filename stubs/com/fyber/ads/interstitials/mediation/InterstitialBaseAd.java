// Stand-in for the Fyber SDK's interstitial base (the Fyber SDK is not served). Its adapters use
// three naming sets, so each step calls the next set's one: loadAd → checkForAds → load, and
// showAd → show; an adapter overrides the one of its set.
package com.fyber.ads.interstitials.mediation;

import android.app.Activity;
import android.content.Context;
import com.fyber.ads.MediationAd;
import java.util.HashMap;
import java.util.Map;

public class InterstitialBaseAd<T> extends MediationAd<T> {
    private final Map<String, String> contextData = new HashMap<>();

    public InterstitialBaseAd(T adapter) {
        super(adapter);
    }

    public Map<String, String> getContextData() {
        return contextData;
    }

    @Override
    public void request(Context context) {
        loadAd(context);
    }

    @Override
    public void display(Activity activity) {
        showAd(activity);
    }

    protected void loadAd(Context context) {
        checkForAds(context);
    }

    protected void checkForAds(Context context) {
        load(context);
    }

    protected void load(Context context) {
    }

    protected void showAd(Activity activity) {
        show(activity);
    }

    protected void show(Activity activity) {
    }

    protected void onAdAvailable() {
        event("available");
    }

    protected void onAdNotAvailable() {
        event("not available");
    }

    protected void onAdShown() {
        event("shown");
    }

    protected void onAdClicked() {
        event("clicked");
    }

    protected void onAdClosed() {
        event("closed");
    }

    protected void onShowError(String message) {
        event("show error: " + message);
    }

    protected void reportRequestError(String message) {
        event("request error: " + message);
    }

    protected void adAvailable() {
        onAdAvailable();
    }

    protected void adNotAvailable() {
        onAdNotAvailable();
    }

    protected void adShown() {
        onAdShown();
    }

    protected void adClicked() {
        onAdClicked();
    }

    protected void adClosed() {
        onAdClosed();
    }

    protected void reportLoadError(String message) {
        reportRequestError(message);
    }

    protected void reportShowError(String message) {
        onShowError(message);
    }

    protected void onLoaded() {
        onAdAvailable();
    }

    protected void onLoadFailed() {
        onAdNotAvailable();
    }

    protected void onStarted() {
        onAdShown();
    }

    protected void onRewarded() {
        event("rewarded");
    }

    protected void onDismissed() {
        onAdClosed();
    }

    protected void onShowFailed(String message) {
        onShowError(message);
    }
}
