/*
 * Wraps an already loaded InMobiBanner as a MediationBannerView. The constructor replaces the
 * banner's listener, so later events are forwarded through notify calls: failures, successful
 * loads, leaving the app and interactions. getView returns a RelativeLayout that adds the banner,
 * centered, when attached and removes it when detached. The layoutParams field is shared between
 * the container's constructor, which copies it, and each attach, which adds a rule to it.
 */
package com.fyber.mediation.inmobi.banner;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.fyber.ads.banners.mediation.MediationBannerView;
import com.fyber.utils.FyberLogger;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;

import java.util.Map;

class InmobiBannerView extends MediationBannerView
{

    private static final String LOG_TAG;
    private final Activity activity;
    /**
     * Must have no parent when the container attaches, which InmobiBannerAdapter ensures by
     * removing it from its holder.
     */
    private InMobiBanner inMobiBanner;
    private RelativeLayout.LayoutParams layoutParams;
    private View containerView;


    InmobiBannerView(InMobiBanner banner, Activity activity, RelativeLayout.LayoutParams layoutParams)
    {
        super();
        inMobiBanner = banner;
        this.activity = activity;
        this.layoutParams = layoutParams;
        // Created after layoutParams is assigned, because the container's constructor copies those
        // params.
        containerView = new BannerContainer();

        banner.setListener(new InMobiBanner.BannerAdListener() {
            @Override
            public void onAdLoadFailed(InMobiBanner banner, InMobiAdRequestStatus status) {
                // Unlike InmobiBannerAdapter, NO_FILL is sent here through notifyError as "No
                // fill" and not as a separate no-fill signal.
                switch (status.getStatusCode()) {
                case NO_FILL: {
                    InmobiBannerView.this.notifyError("No fill");
                    break;
                }
                case INTERNAL_ERROR: {
                    InmobiBannerView.this.notifyError("Internal error");
                    break;
                }
                case AD_NO_LONGER_AVAILABLE: {
                    InmobiBannerView.this.notifyError("Ad no longer available");
                    break;
                }
                case REQUEST_INVALID: {
                    InmobiBannerView.this.notifyError("Request invalid");
                    break;
                }
                case EARLY_REFRESH_REQUEST: {
                    InmobiBannerView.this.notifyError("Early refresh request");
                    break;
                }
                case REQUEST_TIMED_OUT: {
                    FyberLogger.info(InmobiBannerView.LOG_TAG, "Banner request timed out.");
                    InmobiBannerView.this.notifyError("Request timed out");
                    break;
                }
                case SERVER_ERROR: {
                    InmobiBannerView.this.notifyError("Server error");
                    break;
                }
                case NETWORK_UNREACHABLE: {
                    InmobiBannerView.this.notifyError("Network unreachable");
                    break;
                }
                default: {
                    InmobiBannerView.this.notifyError("Unknown error");
                    break;
                }
                }
            }

            @Override
            public void onAdLoadSucceeded(InMobiBanner banner) {
                // Fires on later loads of the same banner, such as refreshes.
                InmobiBannerView.this.notifyLoaded();
            }

            @Override
            public void onAdDisplayed(InMobiBanner banner) {
            }

            @Override
            public void onAdDismissed(InMobiBanner banner) {
            }

            @Override
            public void onUserLeftApplication(InMobiBanner banner) {
                InmobiBannerView.this.notifyLeftApplication();
            }

            @Override
            public void onAdInteraction(InMobiBanner banner, Map<Object, Object> inMobiAdInteractionParams) {
                InmobiBannerView.this.notifyInteraction();
            }

            @Override
            public void onAdRewardActionCompleted(InMobiBanner banner, Map<Object, Object> rewards) {
            }
        });
    }

    @Override
    public View getView()
    {
        // The same container instance is returned on every call.
        return containerView;
    }

    static 
    {
        LOG_TAG = "b";
    }

    // Adds the banner centered while attached and takes it out again when detached
    private class BannerContainer extends RelativeLayout 
    {

        public BannerContainer()
        {
            super(InmobiBannerView.this.activity);
            // A copy, so widening the container on attach leaves the banner's own size alone.
            setLayoutParams(new RelativeLayout.LayoutParams(layoutParams));
        }

        @Override
        protected void onAttachedToWindow()
        {
            super.onAttachedToWindow();
            // The container spans its parent's width.
            getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
            // Changes the shared params object on every attach; adding the same rule again has no
            // further effect.
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            // Fails if the banner still has a parent, which is why it is removed on detach.
            addView(inMobiBanner, layoutParams);
        }

        @Override
        protected void onDetachedFromWindow()
        {
            super.onDetachedFromWindow();
            // Frees the banner so the next attach, to this or another parent, can add it again.
            removeView(inMobiBanner);
        }

    }

}
