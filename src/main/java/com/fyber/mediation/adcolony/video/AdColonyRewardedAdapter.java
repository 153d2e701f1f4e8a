package com.fyber.mediation.adcolony.video;

import android.app.Activity;
import android.content.Context;

import com.adcolony.sdk.g;
import com.adcolony.sdk.h;
import com.adcolony.sdk.k;
import com.adcolony.sdk.l;
import com.adcolony.sdk.m;
import com.fyber.ads.videos.mediation.TPNVideoValidationResult;
import com.fyber.mediation.adcolony.AdColonyMediationAdapter;
import com.fyber.utils.FyberLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulate the management of AdColony Rewarded videos.
 */
public class AdColonyRewardedAdapter extends com.fyber.ads.videos.mediation.a_2<AdColonyMediationAdapter> {
    /**
     * Not final, unlike the log tags in the AppLovin classes.
     */
    private static String logTag = "a";

    /**
     * The currently loaded ad.
     */
    private g ad;
    /**
     * Listener for all video events.
     */
    private h listener;

    /**
     * List of Ids of Adcolony zone ids.
     */
    private List<String> zoneIds;
    /**
     * Zones which are not available at the moment.
     */
    private List<String> unavailableZones;
    /**
     * Indicates if default AdColony popups should be shown or not.
     */
    private Boolean showPopups;

    /**
     * Creates the mediation handler for rewarded videos.
     *
     * @param adapter              Refers to the Overall adapter
     * @param zoneIds              Zone ids as per configuration.
     * @param showPopupWindows     Indicates if AdColony should show pop-ups to the user or not.
     */
    public AdColonyRewardedAdapter(final AdColonyMediationAdapter adapter, final List<String> zoneIds,
                                   final boolean showPopupWindows) {
        super(adapter);
        this.zoneIds = zoneIds;
        this.unavailableZones = new ArrayList<>();
        this.showPopups = showPopupWindows;
    }

    @Override
    public void a(final Context context) {
        // A new reward listener is created and passed to the SDK on every request, before the zone
        // request is made.
        com.adcolony.sdk.a_2.a(new AdColonyRewardListener());
        requestNextZone();
    }

    @Override
    public void a(final Activity activity) {
        // With no held ad, or when ad.m() is true, nothing is shown and h() is called instead.
        if (this.ad == null) {
            FyberLogger.f(logTag, "Ad is null, you have to request it first");
            h();
        } else if (this.ad.m()) {
            FyberLogger.f(logTag, "Ad has expired. You have to request for an ad again");
            h();
        } else {
            this.ad.n();
        }
    }

    /**
     * Encapsulate the management of an AdColony video listener.
     */
    class AdColonyAdListener extends h {
        @Override
        public void a(final m zone) {
            AdColonyRewardedAdapter.this.a(TPNVideoValidationResult.NoVideoAvailable);
            ad = null;
            unavailableZones.add(zone.c());
        }

        @Override
        public void a(final g adColonyAd, final String productId, final int engagementType) {
        }

        @Override
        public void c(final g adColonyAd) {
        }

        @Override
        public void d(final g adColonyAd) {
            FyberLogger.a(logTag, "VIDEO CLOSED");
            // Clearing the ad after close means showing again without a new request takes the null
            // branch in a(Activity).
            AdColonyRewardedAdapter.this.g();
            ad = null;
        }

        @Override
        public void e(final g adColonyAd) {
        }

        @Override
        public void f(final g adColonyAd) {
        }

        @Override
        public void g(final g ad) {
            FyberLogger.a(logTag, "VIDEO STARTED");
            AdColonyRewardedAdapter.this.i();
        }

        @Override
        public void h(final g adColonyAd) {
            AdColonyRewardedAdapter.this.a(TPNVideoValidationResult.Success);
            // The ad is held here so a(Activity) can show it later.
            ad = adColonyAd;
        }
    }

    /**
     * Listener for AdColony reward callbacks.
     */
    class AdColonyRewardListener implements l {
        @Override
        public void a(final k reward) {
            // j() runs only when reward.b() is true, but the callback is logged either way.
            if (reward.b()) {
                j();
            }

            FyberLogger.a(logTag, "Reward callback from AdColony:\n"
                    + "success: " + reward.b() + " amount: " + reward.a());
        }
    }

    /**
     * Requests an ad for the next available zone.
     */
    private void requestNextZone() {
        // Once every configured zone is marked unavailable, the list is cleared and the rotation
        // starts over. For example, with zones [A, B] both failed, A is requested again. With no
        // zones, nothing is requested.
        if (unavailableZones.size() == zoneIds.size()) {
            unavailableZones.clear();
        }

        // Zones are tried in configured order, and the break limits each call to a single request.
        for (String zoneId : zoneIds) {
            if (!unavailableZones.contains(zoneId)) {
                requestZone(zoneId);
                break;
            }
        }
    }

    /**
     * Request an ad for a specific AdColony Zone Id.
     * @param zoneId    Specific zone Id.
     */
    private void requestZone(final String zoneId) {
        FyberLogger.a(logTag, "Got zone id for rewarded video: " + zoneId);
        com.adcolony.sdk.b_2 adOptions = new com.adcolony.sdk.b_2();
        // The same showPopups flag is passed to both option setters.
        adOptions.a(this.showPopups);
        adOptions.b(this.showPopups);
        com.adcolony.sdk.a_2.a(zoneId, getListener(), adOptions);
    }

    /**
     * Get an instance of the listener for all video callbacks.
     * @return Instance of the listener for video callbacks.
     */
    private h getListener() {
        // One listener is created lazily and shared by every zone request, so all zones update the
        // same ad field.
        if (this.listener == null) {
            this.listener = new AdColonyAdListener();
        }

        return this.listener;
    }
}
