/*
 * One process-wide ad state that activities feed through their lifecycle calls: onStart records
 * the foreground activity and starts the Vungle adapter once, and onResume and onPause keep that
 * reference current. showRewardedVideo hangs a listener on the adapter's video and requests it; a
 * validated video shows at once or waits for the next onResume, and its end reaches the caller's
 * listener once. Each banner is requested for one card, and its view moves into that card when
 * shown, counted per day in preferences.
 */
package se.prirevo.app.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;

import com.fyber.ads.MediationAd;
import com.fyber.ads.banners.FyberBanner;
import com.fyber.mediation.vungle.VungleAdapter;

import java.util.HashMap;
import java.util.Map;

import se.prirevo.app.analytics.PrireVoEvents;
import se.prirevo.engine.utils.PreferenceUtils;

/**
 * The app's side of the ad networks, which it starts through their mediation adapters: rewarded
 * videos play through Vungle; banners are the Fyber SDK's own, as no network adapter serves one
 * here (InMobi's real SDK gets no ad offline). Ads show on the activity in the foreground,
 * which the activity's lifecycle calls keep up to date; a video that becomes ready while no activity
 * is in the foreground plays when one resumes.
 */
public class AdManager {

    /** Told once a rewarded video has ended; completed is true when it was watched to the end. */
    public interface RewardedVideoListener {
        void onVideoEnded(boolean completed);
    }

    /**
     * Preference key of the banners shown since the last runDailyTasks.
     */
    private static final String KEY_BANNERS_TODAY = "bannersShownToday";
    private static AdManager instance;

    /**
     * The application context, so this long-lived singleton does not keep the first activity it
     * was given.
     */
    private final Context context;
    private VungleAdapter videoNetwork;
    /**
     * The activity between its onStart or onResume and its own onPause; null while none is in the
     * foreground.
     */
    private Activity foreground;
    /**
     * A validated video waiting for an activity; onResume displays and clears it.
     */
    private MediationAd<?> pendingVideo;
    /**
     * Cleared by end and stopRewardedVideo, so a listener is told at most once.
     */
    private RewardedVideoListener videoListener;

    private AdManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Later calls ignore their context: the first caller's application context is kept.
     */
    public static synchronized AdManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdManager(context);
        }
        return instance;
    }

    /**
     * Takes its arguments as key, value pairs; the count must be even, or reading the last value
     * runs past the array.
     */
    private static Map<String, Object> config(Object... keysAndValues) {
        Map<String, Object> config = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            config.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return config;
    }

    /** Starts the networks on the first activity that comes to the foreground. */
    public void onStart(Activity activity) {
        foreground = activity;
        // Only the first onStart builds and starts the adapter; later activities just become the
        // foreground.
        if (videoNetwork == null) {
            videoNetwork = new VungleAdapter();
            // Only a rewarded placement is given, so the adapter has no interstitial.
            videoNetwork.start(activity, config("rewarded.placement.id", "REWARDED_CREDITS"));
        }
    }

    public void onResume(Activity activity) {
        foreground = activity;
        if (pendingVideo != null) {
            // Cleared before display, so a second onResume cannot show the same video again.
            MediationAd<?> video = pendingVideo;
            pendingVideo = null;
            video.display(activity);
        }
    }

    public void onPause(Activity activity) {
        // Only the foreground activity clears it: when a new activity resumes before the old one
        // pauses, the old pause leaves the new one in place.
        if (foreground == activity) {
            foreground = null;
        }
    }

    public void onStop(Activity activity) {
        // Stop and destroy clear the foreground the same way as pause.
        onPause(activity);
    }

    public void onDestroy(Activity activity) {
        onPause(activity);
    }

    /** The networks show their ads without an activity result of their own; nothing to hand on. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** Reports the banners shown the day before and starts counting again. */
    public void runDailyTasks(Activity activity) {
        // The count is read before it is zeroed; a missing key reads as 0.
        PrireVoEvents.logBannersWatchedYesterday(activity, PreferenceUtils.getInt(activity, KEY_BANNERS_TODAY, 0));
        PreferenceUtils.putInt(activity, KEY_BANNERS_TODAY, 0);
    }

    /** Requests a rewarded video and plays it once the network has one. */
    public void showRewardedVideo(RewardedVideoListener listener) {
        // Without a started adapter or a video placement the caller is told at once that nothing
        // was watched.
        MediationAd<?> video = videoNetwork == null ? null : videoNetwork.getVideoMediationAdapter();
        if (video == null) {
            listener.onVideoEnded(false);
            return;
        }
        // Replaces any earlier listener, which is then never told.
        videoListener = listener;
        video.setListener(new MediationAd.Listener() {
            private boolean completed;

            @Override
            public void onAdEvent(MediationAd<?> ad, String event) {
                // A failed validation ends the flow unwatched; a successful one shows the video
                // now or, with no foreground activity, keeps it for onResume.
                if (event.startsWith("validation: ")) {
                    if (!event.equals("validation: Success")) {
                        end(false);
                    } else if (foreground != null) {
                        ad.display(foreground);
                    } else {
                        pendingVideo = ad;
                    }
                } else if (event.equals("completed")) {
                    // Completion is remembered so that the later close reports it; an error after
                    // completion still counts as watched.
                    completed = true;
                } else if (event.equals("closed") || event.equals("error")) {
                    end(completed);
                }
            }
        });
        video.request(context);
    }

    private void end(boolean completed) {
        // Taken and cleared before the call, so a repeated close or error event reports nothing.
        RewardedVideoListener listener = videoListener;
        videoListener = null;
        if (listener != null) {
            listener.onVideoEnded(completed);
        }
    }

    /** The video plays on, but its end is no longer told. */
    public void stopRewardedVideo() {
        // Also drops a video that was waiting for onResume.
        videoListener = null;
        pendingVideo = null;
    }

    /** The card stays hidden until it holds a banner of the Fyber SDK. */
    public void loadBanner(final CardView card) {
        // Hidden first, so a reused card shows nothing until the new banner arrives; with no
        // foreground activity no request is made.
        card.setVisibility(View.GONE);
        if (foreground == null) {
            return;
        }
        MediationAd<?> banner = new FyberBanner();
        // Captured now, so display and the view move use this activity even if the foreground
        // changes later.
        final Activity activity = foreground;
        banner.setListener(new MediationAd.Listener() {
            @Override
            public void onAdEvent(MediationAd<?> ad, String event) {
                if (event.equals("available")) {
                    ad.display(activity);
                } else if (event.equals("shown")) {
                    // The SDK shows its banner at the end of the activity's content: it moves
                    // into the card.
                    ViewGroup content = activity.findViewById(android.R.id.content);
                    // The banner is taken to be the content view's last child, which the SDK has
                    // just appended.
                    View view = content.getChildAt(content.getChildCount() - 1);
                    // Removed from the content first, since an Android view can have only one
                    // parent.
                    content.removeView(view);
                    card.removeAllViews();
                    card.addView(view);
                    card.setVisibility(View.VISIBLE);
                    // One more banner in the day's count that runDailyTasks reads.
                    PreferenceUtils.putInt(context, KEY_BANNERS_TODAY, PreferenceUtils.getInt(context, KEY_BANNERS_TODAY, 0) + 1);
                }
            }
        });
        // The request uses the activity, not the application context.
        banner.request(activity);
    }
}
