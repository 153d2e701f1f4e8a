/*
 * Mediation adapter that turns the configured placement ids into Vungle interstitial and
 * rewarded-video sub-adapters. start must run first: it reads both ids from the config map,
 * refuses to start when neither is set, and builds a sub-adapter only for each id that is present.
 * The mediation layer then takes those sub-adapters through the two getters, which return null for
 * a kind with no placement. Name and version are fixed strings that match the annotation.
 */
package com.fyber.mediation.vungle;

import android.app.Activity;
import com.fyber.ads.interstitials.mediation.InterstitialBaseAd;
import com.fyber.ads.videos.mediation.VideoMediationAd;
import com.fyber.mediation.MediationAdapter;
import com.fyber.mediation.annotations.AdapterDefinition;
import com.fyber.mediation.vungle.interstitial.VungleInterstitialAdapter;
import com.fyber.mediation.vungle.video.VungleVideoAdapter;
import com.fyber.utils.FyberLogger;
import com.fyber.utils.StringUtils;
import com.vungle.warren.AdConfig;
import java.util.Map;

/**
 * The Vungle adapter: its interstitial and rewarded video play the placements named in the config.
 */
@AdapterDefinition(apiVersion = 5, name = "Vungle", sdkFeatures = {"blended"}, version = "6.2.5-r1")
public class VungleAdapter extends MediationAdapter {
    private static final String logTag = "VungleAdapter";
    private VungleInterstitialAdapter interstitialAdapter;
    private VungleVideoAdapter videoAdapter;

    @Override
    public String getName() {
        return "Vungle";
    }

    @Override
    public String getVersion() {
        return "6.2.5-r1";
    }

    public boolean start(Activity activity, Map<String, Object> configs) {
        String interstitialPlacement = getConfiguration(configs, "interstitial.placement.id", String.class);
        String videoPlacement = getConfiguration(configs, "rewarded.placement.id", String.class);
        // Null and empty count alike; with only one id set the adapter still starts and serves
        // just that kind.
        if (StringUtils.isNullOrEmpty(interstitialPlacement) && StringUtils.isNullOrEmpty(videoPlacement)) {
            FyberLogger.warn(logTag, "No placement id is configured. Adapter won't start");
            return false;
        }
        if (StringUtils.isNotNullOrEmpty(interstitialPlacement)) {
            interstitialAdapter = new VungleInterstitialAdapter(this, interstitialPlacement);
        }
        if (StringUtils.isNotNullOrEmpty(videoPlacement)) {
            videoAdapter = new VungleVideoAdapter(this, videoPlacement);
        }
        return true;
    }

    public AdConfig getAdConfig() {
        // A new default configuration on every call; nothing here changes it.
        return new AdConfig();
    }

    @Override
    public InterstitialBaseAd<VungleAdapter> getInterstitialMediationAdapter() {
        return interstitialAdapter;
    }

    @Override
    public VideoMediationAd<VungleAdapter> getVideoMediationAdapter() {
        return videoAdapter;
    }
}
