/*
 * Runs each ad adapter under Robolectric through MediationHost's static helpers. config supplies
 * the adapter's settings, idle runs pending main-looper work, and play takes an ad and the
 * activity and returns the reported event names in order. Each adapter is started with its
 * network's keys, and the play result is compared with the expected sequence for that format. The
 * InMobi cases expect errors instead. A last test checks that a request session's resolved URL
 * carries the builder's cache setting.
 */
package com.fyber.mediation;

import static com.fyber.mediation.MediationHost.config;
import static com.fyber.mediation.MediationHost.idle;
import static com.fyber.mediation.MediationHost.play;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.ViewGroup;
import com.adcolony.sdk.AdColony;
import com.fyber.Fyber;
import com.fyber.ads.MediationAd;
import com.fyber.mediation.adcolony.AdColonyMediationAdapter;
import com.fyber.mediation.applovin.AppLovinAdapter;
import com.fyber.mediation.inmobi.InmobiAdapter;
import com.fyber.mediation.tapjoy.TapjoyAdapter;
import com.fyber.mediation.vungle.VungleAdapter;
import com.fyber.requesters.request.RequestBuilder;
import com.fyber.requesters.request.RequestIdAssigner;
import com.fyber.requesters.request.RequestSession;
import com.fyber.utils.RequestParameters;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.vungle.warren.Vungle;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Each adapter format, requested and shown through the adapter's own code as the host does. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediationAdaptersTest {
    /**
     * Compared as a whole list, so an extra, missing or reordered event fails the test.
     */
    private static final List<String> INTERSTITIAL = asList("available", "shown", "closed");
    /**
     * A rewarded sequence begins with a validation event before start, completion and close.
     */
    private static final List<String> REWARDED = asList("validation: Success", "started", "completed", "closed");
    private Activity activity;

    @Before
    public void setUp() {
        activity = MediationHost.activity();
    }

    // AdColony

    private AdColonyMediationAdapter adColony(String interstitialZones) {
        // interstitialZones lets a test vary the interstitial zone list, while the rewarded zone
        // is always "zr".
        AdColonyMediationAdapter adapter = new AdColonyMediationAdapter();
        assertTrue(adapter.start(activity, config("app.id", "app1", "zone.ids.interstitial", interstitialZones,
                "zone.ids.rewarded.video", "zr")));
        // idle() runs after start, so main-looper work queued during start is done before an ad is
        // played.
        idle();
        return adapter;
    }

    @Test
    public void adColonyInterstitial() {
        assertEquals(INTERSTITIAL, play(adColony("zi").getInterstitialAd(), activity));
    }

    @Test
    public void adColonyRewardedVideo() {
        assertEquals(REWARDED, play(adColony("zi").getRewardedVideoAd(), activity));
    }

    @Test
    public void adColonyClientOptionsPassTheValueAfterTheLastColon() {
        // From "version:1.0,store:google", the text after the last colon is "google", which is
        // what the mediation_network option must hold.
        assertTrue(new AdColonyMediationAdapter().start(activity, config("app.id", "app1", "zone.ids.interstitial", "zi",
                "client.options", "version:1.0,store:google")));
        idle();
        assertEquals("google", AdColony.getAppOptions().values.get("mediation_network"));
    }

    @Test
    public void adColonyStartsWithoutZonesRefused() {
        // Only app.id is given and no zone keys, so start must return false.
        assertEquals(false, new AdColonyMediationAdapter().start(activity, config("app.id", "app1")));
    }

    // AppLovin

    private AppLovinAdapter appLovin() {
        AppLovinAdapter adapter = new AppLovinAdapter();
        assertTrue(adapter.start(activity, config()));
        idle();
        return adapter;
    }

    @Test
    public void appLovinInterstitial() {
        assertEquals(INTERSTITIAL, play(appLovin().b(), activity));
    }

    @Test
    public void appLovinRewardedVideo() {
        assertEquals(REWARDED, play(appLovin().f(), activity));
    }

    // InMobi: the real SDK gets no ad here (its load may also report a failure), so showing fails.

    private InmobiAdapter inMobi() {
        InmobiAdapter adapter = new InmobiAdapter();
        assertTrue(adapter.startAdapter(activity, config("inmobi-account-id", "account1", "inmobi-int-placement-id",
                "1001", "inmobi-rv-placement-id", "1002", "inmobi-ban-placement-id", "1003")));
        idle();
        return adapter;
    }

    @Test
    public void inMobiInterstitial() {
        // Checked with contains rather than equality, because the list may also hold a load
        // failure before the show error.
        assertTrue(play(inMobi().getInterstitialMediationAdapter(), activity).contains("show error: Ad is not ready yet"));
    }

    @Test
    public void inMobiRewardedVideo() {
        // Passes when any event equals "error"; a prefixed text such as "show error: ..." would
        // not count.
        assertTrue(play(inMobi().getVideoMediationAdapter(), activity).contains("error"));
    }

    @Test
    public void inMobiBannerLoadsIntoAHiddenContainer() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The child count before the request gives the index at which the banner's container is
        // added.
        int before = content.getChildCount();
        inMobi().getBannerMediationAdapter().request(activity);
        idle();
        assertEquals(before + 1, content.getChildCount());
        // 8 is View.GONE, so the added container is present but takes no space.
        assertEquals(8, content.getChildAt(before).getVisibility());
    }

    @Test
    public void inMobiBannerTimeoutIsReportedAsAnError() throws Exception {
        MediationAd<?> ad = inMobi().getBannerMediationAdapter();
        final List<String> events = new ArrayList<>();
        // The listener ignores the source and records only the event text.
        ad.setListener((source, event) -> events.add(event));
        ViewGroup content = activity.findViewById(android.R.id.content);
        ad.request(activity);
        idle();
        // The banner is the first child of the last container added to the content view.
        InMobiBanner banner = (InMobiBanner) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
        // The banner's listener is read through reflection so the test can report a timed-out load
        // through it.
        Field listener = InMobiBanner.class.getDeclaredField("b");
        listener.setAccessible(true);
        ((InMobiBanner.BannerAdListener) listener.get(banner)).onAdLoadFailed(banner,
                new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.REQUEST_TIMED_OUT));
        // The timeout must produce exactly one event, with this text.
        assertEquals(asList("request error: Request timed out"), events);
    }

    // Tapjoy

    private TapjoyAdapter tapjoy() {
        TapjoyAdapter adapter = new TapjoyAdapter();
        assertTrue(adapter.start(activity, config("sdkKey", "key1", "interstitialPlacementName", "int",
                "videoPlacementName", "video")));
        idle();
        return adapter;
    }

    @Test
    public void tapjoyInterstitial() {
        assertEquals(INTERSTITIAL, play(tapjoy().getInterstitialMediationAdapter(), activity));
    }

    @Test
    public void tapjoyRewardedVideoLoadsTheNextOneWhenDismissed() {
        List<String> events = play(tapjoy().getVideoMediationAdapter(), activity);
        // The first four events must match the rewarded sequence, and whatever follows must be
        // exactly one more "validation: Success".
        assertEquals(REWARDED, events.subList(0, 4));
        assertEquals(asList("validation: Success"), events.subList(4, events.size()));
    }

    // Vungle

    private VungleAdapter vungle() {
        VungleAdapter adapter = new VungleAdapter();
        // Unlike the other helpers, no idle() follows start here.
        assertTrue(adapter.start(activity, config("interstitial.placement.id", "INT-1", "rewarded.placement.id", "RV-1")));
        return adapter;
    }

    @Test
    public void vungleInterstitial() {
        assertEquals(INTERSTITIAL, play(vungle().getInterstitialMediationAdapter(), activity));
    }

    @Test
    public void vungleInterstitialTellsACallToActionTapAsAClick() {
        // This static flag is set before playing; the test then expects a clicked event between
        // shown and closed.
        Vungle.callToActionClicked = true;
        assertEquals(asList("available", "shown", "clicked", "closed"), play(vungle().getInterstitialMediationAdapter(), activity));
    }

    @Test
    public void vungleRewardedVideo() {
        assertEquals(REWARDED, play(vungle().getVideoMediationAdapter(), activity));
    }

    // Request pieces

    @Test
    public void requestUrlCarriesTheBuildersCacheSetting() {
        // The session starts from a localhost URL and the global Fyber settings.
        RequestSession session = new RequestSession(RequestParameters.create("http://localhost/interstitial", Fyber.getSettings()));
        new RequestIdAssigner().apply(new RequestBuilder().setPlacementId("p1").setCacheEnabled(false), session);
        // After apply, the resolved URL must contain cache=0 because the builder disabled caching.
        assertTrue(session.getResolvedUrl().contains("cache=0"));
    }
}
