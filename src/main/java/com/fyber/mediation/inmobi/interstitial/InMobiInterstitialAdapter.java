/*
 * Bridges an InMobi interstitial into the Fyber interstitial mediation flow. checkForAds posts
 * loadInterstitial to the main thread. loadInterstitial resolves a numeric placement id,
 * preferring context data over the constructor value, then builds an InMobiInterstitial with this
 * object as its listener and starts a load. InMobi then calls back into this class: load success
 * becomes adAvailable, no fill becomes adNotAvailable and other failures become reportLoadError,
 * while display, dismissal, display failure and interaction map to the matching base class calls.
 * showAd only shows once a created interstitial reports ready.
 */
package com.fyber.mediation.inmobi.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fyber.Fyber;
import com.fyber.ads.interstitials.mediation.InterstitialBaseAd;
import com.fyber.mediation.inmobi.InmobiAdapter;
import com.fyber.utils.FyberLogger;
import com.fyber.utils.StringUtils;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;

import java.util.HashMap;
import java.util.Map;

public class InMobiInterstitialAdapter extends InterstitialBaseAd<InmobiAdapter> implements InMobiInterstitial.InterstitialAdListener2
{

    private static final String logTag = "a";
    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread calls
     * checkForAds.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private Activity activity;
    /**
     * Null until the first load, and each load replaces it with a new instance; showAd checks it
     * for null.
     */
    private InMobiInterstitial interstitial = null;


    public InMobiInterstitialAdapter(final InmobiAdapter adapter,
            final Activity activity,
            final String placementId)
    {
        super(adapter);
        this.activity = activity;
        this.placementId = placementId;
    }


    /**
     * Returns the parsed id, or 0 after reporting a load error, and loadInterstitial treats 0 as
     * "do not load". Example: context "12345" with config "678" gives 12345; an empty context
     * value with config "678" gives 678; both empty reports no_placement_id.
     */
    private long resolvePlacementId()
    {
        final String inMobiPlacementId = getContextData().get("tpn_placement_id");
        FyberLogger.debug(logTag, "Context placement id: " + inMobiPlacementId);
        FyberLogger.debug(logTag, "Config placement id: " + this.placementId);

        String idString;

        if (StringUtils.isNullOrEmpty(inMobiPlacementId)) {
            if (StringUtils.isNotNullOrEmpty(this.placementId)) {
                FyberLogger.warn(logTag, "No placement id found in context data, falling back to configs.");
                idString = this.placementId;
            } else {
                final String errorMessage = "no_placement_id";
                FyberLogger.warn(logTag, errorMessage);
                reportLoadError(errorMessage);
                return 0;
            }
        } else {
            idString = inMobiPlacementId;
        }

        long id = 0;
        try {
            // A non-numeric value such as "abc" throws here, so id stays 0 and the caller skips
            // loading after the error is reported.
            id = Long.parseLong(idString);
        } catch (NumberFormatException e) {
            final String errorMessage = "Incorrect placement id. Long value required.";
            FyberLogger.warn(logTag, errorMessage);
            reportLoadError(errorMessage);
        }

        FyberLogger.debug(logTag, "Using placement id: " + idString);

        return id;
    }


    @Override
    protected void checkForAds(final Context context)
    {
        FyberLogger.debug(logTag, "checkForAds");
        // checkForAds returns before any load starts; the outcome arrives later through the
        // listener methods below.
        this.handler.post(new Runnable() {
            @Override
            public void run()
            {
                loadInterstitial();
            }
        });
    }


    private void loadInterstitial()
    {
        long id = resolvePlacementId();
        if (id == 0) return; // placement id invalid so did not try to initiate ad.

        // Passing this as the listener routes every InMobi callback below to this adapter.
        this.interstitial = new InMobiInterstitial(this.activity, id, this);

        // Capacity 2 matches the two entries added, and the map is set before load() is called.
        final Map<String, String> extras = new HashMap<String, String>(2);
        extras.put("tp", "c_sponsorpay");
        extras.put("tp-ver", Fyber.VERSION);

        this.interstitial.setExtras(extras);
        this.interstitial.load();
    }


    @Override
    protected void showAd(final Activity activity)
    {
        // Covers both a load that never started and one that has not finished; either case reports
        // a show error instead of calling show().
        if (this.interstitial != null && this.interstitial.isReady()) {
            this.interstitial.show();
        } else {
            reportShowError("Ad is not ready yet");
        }
    }


    @Override
    public void onAdDisplayed(final InMobiInterstitial inMobiInterstitial)
    {
        adShown();
    }


    @Override
    public void onAdDismissed(final InMobiInterstitial inMobiInterstitial)
    {
        adClosed();
    }


    @Override
    public void onAdDisplayFailed(final InMobiInterstitial inMobiInterstitial)
    {
        reportShowError("Ad display attempt failed");
    }


    @Override
    public void onAdWillDisplay(final InMobiInterstitial inMobiInterstitial)
    {
        //NOOP
    }


    @Override
    public void onAdInteraction(final InMobiInterstitial inMobiInterstitial, final Map<Object, Object> map)
    {
        // Any interaction the SDK reports is counted as a click.
        adClicked();
    }


    @Override
    public void onAdReceived(final InMobiInterstitial inMobiInterstitial)
    {
        //NOOP
    }


    @Override
    public void onAdRewardActionCompleted(final InMobiInterstitial inMobiInterstitial, final Map<Object, Object> map)
    {
        //NOOP
    }


    @Override
    public void onAdLoadFailed(final InMobiInterstitial inMobiInterstitial, final InMobiAdRequestStatus adRequestStatus)
    {

        // No fill counts as plain unavailability rather than an error. Every other status code
        // becomes a load error whose message carries the code and the SDK's message.
        if (adRequestStatus.getStatusCode().equals(InMobiAdRequestStatus.StatusCode.NO_FILL)) {
            adNotAvailable();
        } else {
            final StringBuilder sb = new StringBuilder();
            sb.append("Interstitial failed to load with errorCode = ").append(adRequestStatus.getStatusCode()).append(" and error message: ")
                    .append(adRequestStatus.getMessage());
            final String errorMessage = sb.toString();
            FyberLogger.error(logTag, "onAdLoadFailed() : errorCode = " + adRequestStatus.getStatusCode());
            reportLoadError(errorMessage);
        }
    }


    @Override
    public void onAdLoadSucceeded(final InMobiInterstitial inMobiInterstitial)
    {
        // Success only signals availability; the ad is shown later through showAd.
        adAvailable();
    }


    @Override
    public void onUserLeftApplication(final InMobiInterstitial inMobiInterstitial)
    {
        //NOOP
    }
}
