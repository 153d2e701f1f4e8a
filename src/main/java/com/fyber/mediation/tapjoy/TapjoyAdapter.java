/*
 * Sets up the Tapjoy SDK for Fyber mediation and hands out the interstitial and video adapters
 * built from its configuration. start reads sdkKey and the two placement names and refuses to
 * start without sdkKey. If Tapjoy is not already connected, it connects the SDK, then creates the
 * adapters. On a successful start the interstitial adapter is always created, but the video
 * adapter exists only when a video placement name is configured. The getters return null before
 * start, or when that adapter was not created. The interstitial adapter reads its placement name
 * back through getInterstitialPlacementName.
 */
package com.fyber.mediation.tapjoy;

import android.app.Activity;

import com.fyber.ads.banners.mediation.BannerMediationCallback;
import com.fyber.ads.interstitials.mediation.InterstitialBaseAd;
import com.fyber.ads.videos.mediation.VideoMediationAd;
import com.fyber.mediation.MediationAdapter;
import com.fyber.mediation.annotations.AdapterDefinition;
import com.fyber.mediation.tapjoy.interstitial.TapjoyInterstitialAdapter;
import com.fyber.mediation.tapjoy.video.TapjoyVideoAdapter;
import com.fyber.utils.FyberLogger;
import com.fyber.utils.StringUtils;
import com.tapjoy.TJConnectListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;
import java.util.Map;

/**
 * The version here is repeated in getVersion and in the start log message, so keep the three in
 * step.
 */
@AdapterDefinition(version = "12.0.0-r1", name = "Tapjoy", apiVersion = 5, sdkFeatures = {"blended", "banners"})
public class TapjoyAdapter extends MediationAdapter
{

    private static final String logTag = "a";
    private TapjoyVideoAdapter videoAdapter;
    private TapjoyInterstitialAdapter interstitialAdapter;
    private String interstitialPlacementName;
    private String videoPlacementName;


    @Override
    public String getName()
    {
        return "Tapjoy";
    }


    @Override
    public String getVersion()
    {
        return "12.0.0-r1";
    }


    public String getInterstitialPlacementName()
    {
        return this.interstitialPlacementName;
    }


    public String getVideoPlacementName()
    {
        return this.videoPlacementName;
    }


    public boolean start(Activity activity, Map<String, Object> configs)
    {
        FyberLogger.info(logTag, "Starting mediation adapter Tapjoy 12.0.0-r1");

        String sdkKey = getConfiguration(configs, "sdkKey", String.class);
        // Both names are stored even when start returns false below for a missing sdkKey.
        interstitialPlacementName = getConfiguration(configs, "interstitialPlacementName", String.class);
        videoPlacementName = getConfiguration(configs, "videoPlacementName", String.class);

        if (StringUtils.isNullOrEmpty(sdkKey)) {
            FyberLogger.warn(logTag, "You need to provide the parameter: 'sdkKey . Adapter won’t start");
            return false;
        }

        // Connect is skipped when Tapjoy already reports a connection, so debugEnabled and userId
        // from these configs are applied only when this call connects.
        if (!Tapjoy.isConnected()) {
            Boolean enableDebugging = getConfigurationOrDefault(configs, "debugEnabled", false, Boolean.class);
            Tapjoy.setDebugEnabled(enableDebugging);
            String userId = getConfiguration(configs, "userId", String.class);
            Hashtable tjcConnectParams = new Hashtable();
            // A missing or empty userId leaves the connect params empty.
            if (!StringUtils.isNullOrEmpty(userId))
                tjcConnectParams.put("TJC_OPTION_USER_ID", userId);

            // The video load starts from the success callback only if videoAdapter has been set by
            // then. Connection failure is ignored.
            Tapjoy.connect(activity, sdkKey, tjcConnectParams, new TJConnectListener() {
                @Override
                public void onConnectSuccess()
                {
                    // Connect was successful
                    if (videoAdapter != null) {
                        videoAdapter.loadVideo();
                    }
                }

                @Override
                public void onConnectFailure()
                {
                }
            });
        }

        // Runs on every successful start, including when already connected, so Tapjoy gets the
        // current activity.
        Tapjoy.setActivity(activity);

        interstitialAdapter = new TapjoyInterstitialAdapter(this);

        if (!StringUtils.isNullOrEmpty(videoPlacementName)) {
            videoAdapter = new TapjoyVideoAdapter(this, activity);
        } else {
            FyberLogger.warn(logTag, "The 'videoPlacementName' parameter is missing. The Tapjoy Rewarded Video adapter won’t start.");
        }

        return true;
    }


    @Override
    protected void updateGdprConsent(int consent)
    {
        // Consent 0 and 1 map to "0" and "1"; any other value, such as -1 or 2, becomes "-1".
        switch (consent) {
        case 0:
            Tapjoy.setUserConsent("0");
            break;
        case 1:
            Tapjoy.setUserConsent("1");
            break;
        default:
            Tapjoy.setUserConsent("-1");
        }
    }


    @Override
    public InterstitialBaseAd<TapjoyAdapter> getInterstitialMediationAdapter()
    {
        return interstitialAdapter;
    }


    @Override
    public BannerMediationCallback<TapjoyAdapter> getBannerMediationAdapter()
    {
        // This adapter provides no banners.
        return null;
    }


    @Override
    public VideoMediationAd<TapjoyAdapter> getVideoMediationAdapter()
    {
        return videoAdapter;
    }
}
