/*
 * Loads one InMobi banner per request on the UI thread. The banner is first placed in a hidden
 * FrameLayout inside the activity's content view, then loaded. On success it is taken out of that
 * holder, wrapped in an InmobiBannerView and handed to setAdLoaded. On failure the holder is
 * removed and the status becomes either no fill or an error. LoadBannerTask sets the inMobiBanner
 * and containerLayout fields, and BannerEventListener reads them in its callbacks.
 */
package com.fyber.mediation.inmobi.banner;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.fyber.ads.banners.mediation.BannerMediationCallback;
import com.fyber.ads.sizes.AdSize;
import com.fyber.mediation.inmobi.InmobiAdapter;
import com.fyber.utils.FyberLogger;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;

import java.util.List;
import java.util.Map;

public class InmobiBannerAdapter  extends BannerMediationCallback<InmobiAdapter>
{

    private static final String LOG_TAG;
    private final long placementId;
    /**
     * Null means the SDK default is used; only a positive value is passed to the banner.
     */
    private final Integer refreshInterval;
    /**
     * Both fields are overwritten by every load; containerLayout is cleared again after a
     * successful load.
     */
    private InMobiBanner inMobiBanner;
    private FrameLayout containerLayout;
    private Activity activity;

    public InmobiBannerAdapter(InmobiAdapter adapter, Activity activity, long placementId, Integer refreshInterval)
    {
        super(adapter);
        this.activity = activity;
        this.placementId = placementId;
        this.refreshInterval = refreshInterval;
    }

    @Override
    protected boolean loadAd(Context context, List<AdSize> sizeList)
    {
        // Returns true at once; the outcome is reported later through the listener's setAdLoaded,
        // setNoFill or setError calls.
        activity.runOnUiThread(new LoadBannerTask(sizeList));
        return true;
    }

    private void applyRefreshInterval(InMobiBanner banner)
    {
        // For example, 30 calls setRefreshInterval(30), while null or 0 leaves the banner's own
        // setting.
        if(refreshInterval != null && refreshInterval > 0)
            banner.setRefreshInterval(refreshInterval);
    }
    

    // Hidden holder so the banner is attached to the window while it loads
    private FrameLayout wrapInLayout(ViewGroup viewgroup, View view)
    {
        // The holder uses the parent's context but is not yet added to the parent; LoadBannerTask
        // adds it.
        FrameLayout framelayout = new FrameLayout(viewgroup.getContext());
        framelayout.addView(view);
        framelayout.setVisibility(View.GONE);
        return framelayout;
    }

    private RelativeLayout.LayoutParams buildLayoutParams(AdSize adSize)
    {
        // Sizes arrive in dp and leave in pixels; 320x50 at density 2.0 becomes 640x100.
        int width = dpToPx(adSize.getWidth());
        int height = dpToPx(adSize.getHeight());
        return new RelativeLayout.LayoutParams(width, height);
    }

    private int dpToPx(int dp)
    {
        // Rounded to the nearest pixel: 50 dp at density 1.33 gives 66.5, which rounds to 67.
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }

    static 
    {
        LOG_TAG = "a";
    }

    /**
     * Keeps the content view, to remove the holder from it, and the size used to build the final
     * view's layout.
     */
    private class BannerEventListener
    implements InMobiBanner.BannerAdListener {
        private final ViewGroup container;
        private final AdSize adSize;

        BannerEventListener(ViewGroup parent, AdSize adSize){
            this.container = parent; this.adSize = adSize;
        }

        @Override
        public void onAdLoadFailed(InMobiBanner banner, InMobiAdRequestStatus status) {
            // The hidden holder leaves the content view, as on success. NO_FILL is reported as no
            // fill, and every other code is reported as an error.
            this.container.removeView(InmobiBannerAdapter.this.containerLayout);
            switch (status.getStatusCode()) {
            case NO_FILL: {
                InmobiBannerAdapter.this.setNoFill();
                break;
            }
            case INTERNAL_ERROR: {
                InmobiBannerAdapter.this.setError("Internal error");
                break;
            }
            case AD_NO_LONGER_AVAILABLE: {
                InmobiBannerAdapter.this.setError("Ad no longer available");
                break;
            }
            case REQUEST_INVALID: {
                InmobiBannerAdapter.this.setError("Request invalid");
                break;
            }
            case EARLY_REFRESH_REQUEST: {
                InmobiBannerAdapter.this.setError("Early refresh request");
                break;
            }
            case REQUEST_TIMED_OUT: {
                // Timeouts are the only case that is also logged before the error is reported.
                FyberLogger.info(InmobiBannerAdapter.LOG_TAG, "Banner request timed out.");
                InmobiBannerAdapter.this.setError("Request timed out");
                break;
            }
            case SERVER_ERROR: {
                InmobiBannerAdapter.this.setError("Server error");
                break;
            }
            case NETWORK_UNREACHABLE: {
                InmobiBannerAdapter.this.setError("Network unreachable");
                break;
            }
            default: {
                InmobiBannerAdapter.this.setError("Unknown error");
                break;
            }
            }
        }

        @Override
        public void onAdLoadSucceeded(InMobiBanner banner) {
            // Android allows a view only one parent, so the banner must leave the holder before
            // InmobiBannerView adds it to its own container.
            InmobiBannerAdapter.this.containerLayout.removeView(InmobiBannerAdapter.this.inMobiBanner);
            this.container.removeView(InmobiBannerAdapter.this.containerLayout);
            InmobiBannerAdapter.this.containerLayout = null;
            // InmobiBannerView replaces this listener on the banner, so later events go to the
            // view and not here.
            InmobiBannerView inMobiBannerView = new InmobiBannerView(InmobiBannerAdapter.this.inMobiBanner, InmobiBannerAdapter.this.activity, InmobiBannerAdapter.this.buildLayoutParams(this.adSize));
            InmobiBannerAdapter.this.setAdLoaded(inMobiBannerView);
        }

        /**
         * Display, dismiss, leave-app, interaction and reward events are ignored during the load
         * phase.
         */
        @Override
        public void onAdDisplayed(InMobiBanner banner) {
        }

        @Override
        public void onAdDismissed(InMobiBanner banner) {
        }

        @Override
        public void onUserLeftApplication(InMobiBanner banner) {
        }

        @Override
        public void onAdInteraction(InMobiBanner banner, Map<Object, Object> inMobiAdInteractionParams) {
        }

        @Override
        public void onAdRewardActionCompleted(InMobiBanner banner, Map<Object, Object> rewards) {
        }
    }

    private class LoadBannerTask implements Runnable{

        final List<AdSize> sizes;

        @Override
        public void run() {
            AdSize mainSize;
            // Only the first requested size is used; an empty list falls back to 320x50.
            if (sizes.isEmpty()) {
                FyberLogger.warn(InmobiBannerAdapter.LOG_TAG, "Banner size list is empty, using default banner size (320x50)");
                AdSize.Builder builder = AdSize.Builder.create();
                builder.setWidth(320); builder.setHeight(50);
                mainSize = builder.build();
            } else {
                mainSize = sizes.get(0);
            }
            ViewGroup viewgroup = InmobiBannerAdapter.this.activity.findViewById(android.R.id.content);
            // A new InMobiBanner is created for every load; earlier ones are not reused.
            InmobiBannerAdapter.this.inMobiBanner = new InMobiBanner(InmobiBannerAdapter.this.activity, InmobiBannerAdapter.this.placementId);
            InmobiBannerAdapter.this.applyRefreshInterval(InmobiBannerAdapter.this.inMobiBanner);
            InmobiBannerAdapter.this.containerLayout = InmobiBannerAdapter.this.wrapInLayout(viewgroup, InmobiBannerAdapter.this.inMobiBanner);
            // The holder is attached before load() so the banner is in the window while loading.
            viewgroup.addView(InmobiBannerAdapter.this.containerLayout);
            // The listener is set before load() so no callback arrives without it.
            InmobiBannerAdapter.this.inMobiBanner.setListener(new InmobiBannerAdapter.BannerEventListener(viewgroup, mainSize));
            InmobiBannerAdapter.this.inMobiBanner.setLayoutParams(InmobiBannerAdapter.this.buildLayoutParams(mainSize));
            InmobiBannerAdapter.this.inMobiBanner.load();
        }

        private LoadBannerTask(List<AdSize> list) {
            sizes = list;
        }
    }

}
