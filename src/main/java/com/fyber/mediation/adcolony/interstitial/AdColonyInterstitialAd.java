/*
 * Wraps AdColony interstitials for the mediation layer, requesting from the configured zones in
 * turn and reporting SDK events to the base class. loadAd picks a zone through getPlacementId and
 * asks AdColony for an interstitial with one shared listener. That listener stores the filled ad
 * and clears it on close or no fill. It also records unfilled zones in failedZoneIds, so later
 * loads move on to the next zone. show plays the stored ad and arms a display timeout on the
 * main-thread handler, which the listener cancels once the ad reports it has opened.
 */
package com.fyber.mediation.adcolony.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;
import com.fyber.ads.interstitials.mediation.InterstitialBaseAd;
import com.fyber.mediation.adcolony.AdColonyMediationAdapter;
import com.fyber.utils.FyberLogger;
import com.fyber.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class AdColonyInterstitialAd extends InterstitialBaseAd<AdColonyMediationAdapter> {
    /**
     * Delay after show before DisplayTimeoutTask gives up, unless the opened callback cancels it
     * first.
     */
    private static long displayTimeoutMs = 3000L;
    private static String TAG = "a";
    private Handler handler = new Handler(Looper.getMainLooper());
    private AdColonyInterstitial interstitialAd;
    private AdColonyInterstitialListener listener;
    private List<String> zoneIds;
    // Zones whose last request was not filled
    private List<String> failedZoneIds;

    public AdColonyInterstitialAd(AdColonyMediationAdapter adapter, List<String> zoneIds) {
        super(adapter);
        this.zoneIds = zoneIds;
        this.failedZoneIds = new ArrayList<>();
    }

    /**
     * Returns the first zone in configured order that has not failed, or null when every zone has
     * failed.
     */
    private String nextZoneId() {
        for (String zoneId : this.zoneIds) {
            if (!this.failedZoneIds.contains(zoneId)) {
                return zoneId;
            }
        }
        return null;
    }

    private class AdColonyListener extends AdColonyInterstitialListener {
        AdColonyListener() {
        }

        @Override // com.adcolony.sdk.AdColonyInterstitialListener
        public void c(AdColonyInterstitial ad) {
            AdColonyInterstitialAd.this.onAdClicked();
        }

        @Override // com.adcolony.sdk.AdColonyInterstitialListener
        public void d(AdColonyInterstitial ad) {
            AdColonyInterstitialAd.this.onAdClosed();
            AdColonyInterstitialAd.this.interstitialAd = null;
        }

        @Override // com.adcolony.sdk.AdColonyInterstitialListener
        public void e(AdColonyInterstitial ad) {
        }

        @Override // com.adcolony.sdk.AdColonyInterstitialListener
        public void a(AdColonyInterstitial ad, String productId, int engagementType) {
        }

        @Override // com.adcolony.sdk.AdColonyInterstitialListener
        public void f(AdColonyInterstitial ad) {
        }

        @Override // com.adcolony.sdk.AdColonyInterstitialListener
        public void a(AdColonyZone zone) {
            AdColonyInterstitialAd.this.onAdNotAvailable();
            AdColonyInterstitialAd.this.interstitialAd = null;
            // Marks the zone so nextZoneId skips it until loadAd resets the list.
            AdColonyInterstitialAd.this.failedZoneIds.add(zone.c());
        }

        @Override // com.adcolony.sdk.AdColonyInterstitialListener
        public void h(AdColonyInterstitial ad) {
            AdColonyInterstitialAd.this.onAdAvailable();
            AdColonyInterstitialAd.this.interstitialAd = ad;
        }

        @Override // com.adcolony.sdk.AdColonyInterstitialListener
        public void g(AdColonyInterstitial ad) {
            // Clears every pending task on this handler, which here is only the display timeout
            // posted by show.
            AdColonyInterstitialAd.this.handler.removeCallbacksAndMessages(null);
            AdColonyInterstitialAd.this.onAdShown();
        }
    }

    private AdColonyInterstitialListener getListener() {
        // Created once and reused for every request.
        if (this.listener == null) {
            this.listener = new AdColonyListener();
        }
        return this.listener;
    }

    private String getPlacementId() {
        // A placement id in the context data takes priority over the configured zones.
        String placementId = getContextData().get("tpn_placement_id");
        if (!StringUtils.isNullOrEmpty(placementId)) {
            return placementId;
        }
        String nextZoneId = nextZoneId();
        if (StringUtils.isNotNullOrEmpty(nextZoneId)) {
            FyberLogger.debug(TAG, "No placement id found in context data, falling back to configs.");
            return nextZoneId;
        }
        // With no usable id the error is reported and null is returned, so loadAd sends no
        // request.
        reportRequestError("no_placement_id");
        FyberLogger.error(TAG, "Ad request failed because there is no placement id to use in the ad request.");
        return null;
    }

    @Override // com.fyber.ads.interstitials.mediation.InterstitialBaseAd
    protected void show(Activity activity) {
        AdColonyInterstitial ad = this.interstitialAd;
        // A missing or expired ad fails the show at once with the same message and starts no
        // timeout.
        if (ad == null) {
            FyberLogger.error(TAG, "Ad is null, you have to request it first");
            onShowError("No Video Available");
        } else if (ad.isExpired()) {
            FyberLogger.error(TAG, "Ad has expired. You have to request for an ad again");
            onShowError("No Video Available");
        } else {
            this.interstitialAd.show();
            this.handler.postDelayed(new DisplayTimeoutTask(), displayTimeoutMs);
        }
    }

    @Override // com.fyber.ads.interstitials.mediation.InterstitialBaseAd
    protected void loadAd(Context context) {
        // Once every zone has failed, the list is reset and rotation starts over. With zones A and
        // B, after both go unfilled the sizes are 2 and 2, so the next load tries A again.
        if (this.failedZoneIds.size() == this.zoneIds.size()) {
            this.failedZoneIds.clear();
        }
        String placementId = getPlacementId();
        if (placementId != null) {
            FyberLogger.info(AdColonyInterstitialAd.class.getSimpleName(), "Got zone id for interstitials: " + placementId);
            AdColony.requestInterstitial(placementId, getListener());
        }
    }

    private class DisplayTimeoutTask implements Runnable {
        private DisplayTimeoutTask() {
        }

        @Override // java.lang.Runnable
        public void run() {
            // Runs only if the opened callback has not cleared the handler within
            // displayTimeoutMs, then reports a show error quoting that delay.
            AdColonyInterstitialAd.this.interstitialAd.d();
            String message = "Displaying the ad was cancelled after waiting " + AdColonyInterstitialAd.displayTimeoutMs + "ms for the ad to open.";
            AdColonyInterstitialAd.this.onShowError(message);
            FyberLogger.error(AdColonyInterstitialAd.TAG, message);
        }
    }
}
