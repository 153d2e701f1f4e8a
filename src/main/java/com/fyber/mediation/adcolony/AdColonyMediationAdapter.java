/*
 * Starts the AdColony network inside the mediation layer. start reads the app id, the zone lists
 * and a confirmation-dialog flag from the config map, then posts SDK setup to the main thread.
 * That posted task calls AdColony.configure with options from buildOptions and every zone id, then
 * builds the interstitial and rewarded wrappers only for ad types that have zones. The two getters
 * return those wrappers, so they stay null until the posted task has run, and whenever that type
 * has no zones. setGdprConsent later rewrites consent on the options the SDK already holds.
 */
package com.fyber.mediation.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.fyber.ads.banners.mediation.BannerMediationCallback;
import com.fyber.mediation.MediationAdapter;
import com.fyber.mediation.adcolony.interstitial.AdColonyInterstitialAd;
import com.fyber.mediation.adcolony.video.AdColonyRewardedAdapter;
import com.fyber.mediation.annotations.AdapterDefinition;
import com.fyber.utils.FyberLogger;
import com.fyber.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@AdapterDefinition(apiVersion = 5, name = "AdColony", sdkFeatures = {"banners", "blended"}, version = "3.3.4-r2")
public class AdColonyMediationAdapter extends MediationAdapter {
    private static final String TAG = "a";
    private AdColonyRewardedAdapter rewardedVideoAd;
    private List<String> rewardedVideoZoneIds;
    private AdColonyInterstitialAd interstitialAd;
    private List<String> interstitialZoneIds;
    // Bound to the main looper, so the setup in start runs on the UI thread whatever thread calls
    // start.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override // com.fyber.mediation.MediationAdapter
    public BannerMediationCallback<AdColonyMediationAdapter> createBanner() {
        return null;
    }

    @Override // com.fyber.mediation.MediationAdapter
    public String getNetworkName() {
        return "AdColony";
    }

    @Override // com.fyber.mediation.MediationAdapter
    public String getSdkVersion() {
        // Joins the adapter version and the running SDK version with a semicolon, e.g.
        // "3.3.4-r2;3.3.4".
        return "3.3.4-r2;" + AdColony.getSDKVersion();
    }

    @Override // com.fyber.mediation.MediationAdapter
    public AdColonyRewardedAdapter getRewardedVideoAd() {
        return this.rewardedVideoAd;
    }

    @Override // com.fyber.mediation.MediationAdapter
    public AdColonyInterstitialAd getInterstitialAd() {
        return this.interstitialAd;
    }

    public boolean start(final Activity activity, final Map<String, Object> map) {
        FyberLogger.info(TAG, "Starting mediation adapter AdColony 3.3.4-r2");
        String appId = MediationAdapter.getConfig(map, "app.id", String.class);
        this.interstitialZoneIds = getZoneIds(map, "zone.ids.interstitial");
        this.rewardedVideoZoneIds = getZoneIds(map, "zone.ids.rewarded.video");
        // A missing flag counts as false; the value is only handed to the rewarded wrapper.
        final boolean withConfirmationDialog = MediationAdapter.getConfigOrDefault(map, "with.confirmation.dialog", Boolean.FALSE, Boolean.class).booleanValue();
        // Rewarded zones come first, then interstitial ones; this combined list is what configure
        // receives.
        final ArrayList<String> zoneIds = new ArrayList<>();
        zoneIds.addAll(this.rewardedVideoZoneIds);
        zoneIds.addAll(this.interstitialZoneIds);
        // Zone ids are checked before the app id, so with both missing only the zone error is
        // logged.
        if (zoneIds.isEmpty()) {
            FyberLogger.error(TAG, "At least one Zone ID must be provided! Adapter won't start.");
            return false;
        } else if (StringUtils.isNullOrEmpty(appId)) {
            FyberLogger.error(TAG, "App Id is not provided! Adapter won't start");
            return false;
        } else {
            this.mainHandler.post(new Runnable() {
                @Override // java.lang.Runnable
                public final void run() {
                    AdColony.configure(activity, AdColonyMediationAdapter.this.buildOptions(map), appId, zoneIds.toArray(new String[zoneIds.size()]));
                    if (!AdColonyMediationAdapter.this.interstitialZoneIds.isEmpty()) {
                        AdColonyMediationAdapter.this.interstitialAd = new AdColonyInterstitialAd(AdColonyMediationAdapter.this, AdColonyMediationAdapter.this.interstitialZoneIds);
                    }
                    if (!AdColonyMediationAdapter.this.rewardedVideoZoneIds.isEmpty()) {
                        AdColonyMediationAdapter.this.rewardedVideoAd = new AdColonyRewardedAdapter(AdColonyMediationAdapter.this, AdColonyMediationAdapter.this.rewardedVideoZoneIds, withConfirmationDialog);
                    }
                    // Compares the raw SDK version with the certified one and only logs on a
                    // mismatch; the adapter keeps running.
                    if (!AdColony.getSDKVersion().equals("3.3.4")) {
                        FyberLogger.error(AdColonyMediationAdapter.TAG, "Non-certified AdColony SDK detected. \nYou are using AdColony SDK: " + AdColony.getSDKVersion() + ".\nAdColony SDK certified for this adapter: 3.3.4.\nUnexpected behaviour might occur. Using certified AdColony SDK is recommended.");
                    }
                }
            });
            // True only means setup was queued; configure and the wrappers are created later on
            // the main thread.
            return true;
        }
    }

    private AdColonyAppOptions buildOptions(Map<String, Object> map) {
        String clientOptions = MediationAdapter.getConfig(map, "client.options", String.class);
        AdColonyAppOptions options = new AdColonyAppOptions();
        if (clientOptions != null) {
            try {
                // Takes the text between the first ':' and the first ','; for "v:1.0,s:x" that is
                // "1.0". With no ',', or with a ',' before the first ':', substring throws and b
                // is simply not called.
                options.b(clientOptions.substring(clientOptions.indexOf(':') + 1, clientOptions.indexOf(',')));
            } catch (IndexOutOfBoundsException ignored) {
            }
            try {
                // The text after the last ':' is used. For "v:1.0,s:x" it yields "x", and
                // without any ':' the whole string.
                options.d(clientOptions.substring(clientOptions.lastIndexOf(':') + 1));
            } catch (Exception ignored) {
            }
        }
        options.e(getUserId());
        // A missing gdpr_consent gives -1, which applyGdprConsent turns into a null value.
        applyGdprConsent(options, MediationAdapter.getConfigOrDefault(map, "gdpr_consent", -1, Integer.class).intValue());
        return options;
    }

    // Maps consent 0 to "0" and 1 to "1"; any other number, including the -1 default, passes null
    // to c.
    private void applyGdprConsent(AdColonyAppOptions options, int consent) {
        if (consent == 0) {
            options.c("0");
        } else if (consent != 1) {
            options.c(null);
        } else {
            options.c("1");
        }
    }

    @Override // com.fyber.mediation.MediationAdapter
    protected void setGdprConsent(int consent) {
        // Edits the options object the SDK returns in place and passes the same object back to
        // setAppOptions, so only the value set through c changes.
        AdColonyAppOptions options = AdColony.getAppOptions();
        applyGdprConsent(options, consent);
        AdColony.setAppOptions(options);
    }

    // Never returns null: a missing key yields an empty list. An array value keeps only its
    // non-empty entries, while a single string is split on commas with no trimming or filtering,
    // so "a,,b" gives "a", "" and "b" in a fixed-size list.
    private List<String> getZoneIds(Map<String, Object> map, String key) {
        List zoneIds = new LinkedList<>();
        String[] configuredZoneIds = MediationAdapter.getConfig(map, key, String[].class);
        if (configuredZoneIds != null) {
            for (String zoneId : configuredZoneIds) {
                if (StringUtils.isNotNullOrEmpty(zoneId)) {
                    zoneIds.add(zoneId);
                }
            }
        } else {
            String commaSeparatedZoneIds = MediationAdapter.getConfig(map, key, String.class);
            if (StringUtils.isNotNullOrEmpty(commaSeparatedZoneIds)) {
                zoneIds = Arrays.asList(commaSeparatedZoneIds.split(","));
            }
        }
        FyberLogger.info(getNetworkName(), "selected zone id: " + key + "; " + Arrays.toString(zoneIds.toArray()));
        return zoneIds;
    }
}
