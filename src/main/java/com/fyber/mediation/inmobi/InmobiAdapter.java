/*
 * Reads the network settings from a config map, starts the InMobi SDK and creates the
 * interstitial, rewarded video and banner adapters, then hands them out through the getters.
 * startAdapter checks only the API level and the account id before returning. SDK init and adapter
 * creation are posted to the UI thread, so the getters return null until that Runnable has run.
 * The rewarded and banner getters also stay null when their placement id is missing or not a valid
 * long. The same JSON consent mapping feeds both the first init and later updateGdprConsent calls.
 */
package com.fyber.mediation.inmobi;

import android.app.Activity;
import android.os.Build;

import com.fyber.ads.banners.mediation.BannerMediationCallback;
import com.fyber.mediation.MediationAdapter;
import com.fyber.mediation.annotations.AdapterDefinition;
import com.fyber.mediation.inmobi.banner.InmobiBannerAdapter;
import com.fyber.mediation.inmobi.interstitial.InMobiInterstitialAdapter;
import com.fyber.mediation.inmobi.video.InMobiVideoAdapter;
import com.fyber.utils.FyberLogger;
import com.fyber.utils.StringUtils;
import com.inmobi.sdk.InMobiSdk;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The version "7.1.1-r1" appears here, in getVersion and in the start log line; all three should
 * change together.
 */
@AdapterDefinition(apiVersion=5, name="Inmobi", sdkFeatures={"banners","blended"}, version="7.1.1-r1")
public class InmobiAdapter  extends MediationAdapter
{

    private static final String LOG_TAG;
    // Set to this at the top of startAdapter, before the UI-thread Runnable runs, so every format
    // adapter receives a non-null parent in its constructor.
    private InmobiAdapter adapterInstance;
    private InMobiVideoAdapter rewardedAdapter;
    private InMobiInterstitialAdapter interstitialAdapter;
    private InmobiBannerAdapter bannerAdapter;

    @Override
    public String getVersion()
    {
        // Adapter version and SDK version joined by a semicolon; an SDK reporting "7.1.1" yields
        // "7.1.1-r1;7.1.1".
        return (new StringBuilder("7.1.1-r1;")).append(InMobiSdk.getVersion()).toString();
    }

    // Creates the rewarded adapter only for a non-empty, numeric id on API 17 or higher; otherwise
    // it logs and leaves rewardedAdapter null. For example, "12345" becomes 12345L, while "abc"
    // stops at the parse.
    private void startRewardedVideo(Map<String, Object> map, Activity activity)
    {
        String idString = MediationAdapter.getConfig(map, "inmobi-rv-placement-id", String.class);
        if (StringUtils.isEmpty(idString))
        {
            FyberLogger.warn(LOG_TAG, "No rewarded video placement ID detected. Rewarded video adapter will not be started.");
            return;
        }
        long placementId;
        try
        {
            placementId = Long.parseLong(idString);
        }
        catch(NumberFormatException numberformatexception)
        {
            FyberLogger.warn(LOG_TAG, "Invalid inmobi-rv-placement-id config format. Long format required. Rewarded video adapter will not be started.");
            return;
        }
        // The API check comes after parsing, so a malformed id is reported even on devices that
        // are too old.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            FyberLogger.warn(LOG_TAG, "InMobi supports rewarded video ads for Android 4.2 (API 17) or higher.\nThe video adapter will not be started.");
        } else
        {
            rewardedAdapter = new InMobiVideoAdapter(adapterInstance, activity, placementId);
        }
    }

    @Override
    public InMobiVideoAdapter getVideoMediationAdapter()
    {
        return rewardedAdapter;
    }

    // Consent values other than 0 and 1 are reported as "-1"
    private JSONObject buildGdprConsent(int gdpr)
    {
        // The key holds a boolean for 0 or 1 but the string "-1" for anything else, so readers of
        // this object see mixed types.
        JSONObject jsonobject = new JSONObject();
        try
        {
            if(gdpr == 0)
            {
                jsonobject.put("gdpr_consent_available", false);
            } else if(gdpr == 1)
            {
                jsonobject.put("gdpr_consent_available", true);
            } else
            {
                jsonobject.put("gdpr_consent_available", "-1");
            }
        }
        catch(JSONException jsonexception)
        {
            // If put throws, the exception is only printed, and the object may come back without
            // the consent key.
            jsonexception.printStackTrace();
        }
        return jsonobject;
    }

    // Returning true means only that the synchronous checks passed; SDK init and adapter creation
    // happen later on the UI thread. runOnUiThread runs the task at once when already on that
    // thread and otherwise posts it.
    public boolean startAdapter(final Activity activity, final Map<String, Object> params)
    {
        FyberLogger.info(LOG_TAG, "Starting mediation adapter InMobi 7.1.1-r1");
        adapterInstance = this;
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        {
            FyberLogger.warn(LOG_TAG, "InMobi requires Android 4.0.3 (API 15) or higher.\nThe mediation adapter will not be started");
            return false;
        }
        final String accountId = MediationAdapter.getConfig(params, "inmobi-account-id", String.class);
        if(StringUtils.isEmpty(accountId))
        {
            FyberLogger.warn(LOG_TAG, "You need to provide the parameter: 'inmobi-account-id . Adapter won\u2019t start");
            return false;
        }
        activity.runOnUiThread(new Runnable() {

                @Override
                public void run()
                {
                    InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG);
                    // A missing gdpr_consent entry defaults to -1, which buildGdprConsent turns
                    // into "-1".
                    int gdpr = MediationAdapter.getConfigOrDefault(params, "gdpr_consent", Integer.valueOf(-1), Integer.class).intValue();
                    // The SDK is initialised before any format adapter is constructed.
                    InMobiSdk.init(activity, accountId, InmobiAdapter.this.buildGdprConsent(gdpr));
                    InmobiAdapter.this.startInterstitial(params, activity);
                    InmobiAdapter.this.startRewardedVideo(params, activity);
                    InmobiAdapter.this.startBanner(params, activity);
                    // An exact string match, so a version such as "7.1.2" still starts everything
                    // but logs a warning.
                    if(!InMobiSdk.getVersion().equals("7.1.1"))
                        FyberLogger.warn(InmobiAdapter.LOG_TAG, (new StringBuilder("Non-certified InMobi SDK detected. \nYou are using InMobi SDK: ")).append(InMobiSdk.getVersion()).append(". Latest certified InMobi SDK: ").append("7.1.1").append(".\nUnexpected behaviour might occur. Using certified InMobi SDK is recommended.").toString());
                }
            });
        return true;
    }

    private void startInterstitial(Map<String, Object> map, Activity activity)
    {
        String placementId = MediationAdapter.getConfig(map, "inmobi-int-placement-id", String.class);
        // Unlike the other formats, the id is neither checked nor parsed, so the interstitial
        // adapter is always created, even with a null id.
        interstitialAdapter = new InMobiInterstitialAdapter(adapterInstance, activity, placementId);
    }

    @Override
    public InMobiInterstitialAdapter getInterstitialMediationAdapter()
    {
        return interstitialAdapter;
    }

    @Override
    protected void updateGdprConsent(int gdprConsent)
    {
        // Uses the same mapping as startup, so 1 sends true, 0 sends false and any other value
        // sends "-1".
        InMobiSdk.updateGDPRConsent(buildGdprConsent(gdprConsent));
    }

    // Needs a numeric placement id. The refresh interval is optional: "30" gives 30, "0" or "-5"
    // is logged and becomes null, and "x" is caught before assignment and also stays null. In each
    // of these cases the banner adapter is still created.
    private void startBanner(Map<String, Object> map, Activity activity)
    {
        String idString = MediationAdapter.getConfig(map, "inmobi-ban-placement-id", String.class);
        String refreshValue = MediationAdapter.getConfig(map, "inmobi-ban-refresh-interval", String.class);
        if(StringUtils.isEmpty(idString))
        {
            FyberLogger.warn(LOG_TAG, "No banner placement ID detected. Banner adapter will not be started.");
            return;
        }
        long placementId;
        try
        {
            placementId = Long.parseLong(idString);
        }
        catch(NumberFormatException numberformatexception)
        {
            FyberLogger.warn(LOG_TAG, "Invalid inmobi-ban-placement-id config format. Long format required. Banner adapter will not be started.");
            return;
        }
        Integer refreshInterval = null;
        if(StringUtils.isNotEmpty(refreshValue))
            try
            {
                refreshInterval = Integer.valueOf(Integer.parseInt(refreshValue));
                if(refreshInterval.intValue() > 0)
                {
                    FyberLogger.debug(LOG_TAG, (new StringBuilder("Banner ad refresh interval set to: ")).append(refreshInterval).append(" seconds.").toString());
                } else
                {
                    FyberLogger.warn(LOG_TAG, "Banner ad refresh interval value should be non-negative. Using default value");
                    refreshInterval = null;
                }
            }
            catch(NumberFormatException numberformatexception)
            {
                numberformatexception.printStackTrace();
                FyberLogger.warn(LOG_TAG, "Invalid banner ad refresh interval. Please provide a valid integer value.");
            }
        bannerAdapter = new InmobiBannerAdapter(adapterInstance, activity, placementId, refreshInterval);
    }

    @Override
    public BannerMediationCallback<InmobiAdapter> getBannerMediationAdapter()
    {
        return bannerAdapter;
    }

    @Override
    public String getName()
    {
        return "Inmobi";
    }

    static 
    {
        LOG_TAG = "a";
    }
}
