/*
 * Runs as a single Robolectric test whose one activity and main looper are shared by every step.
 * Each adapter is started with a config map built from key/value pairs, and the looper is idled so
 * queued start work completes. Then each ad is requested, idled, displayed and idled again while a
 * listener collects its events. The last part points the SDK at a local HTTP server, drives a
 * requester's success and error paths, waits for an install report to arrive, and shows and stops
 * a loading spinner.
 */
package com.fyber.mediation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import com.fyber.Fyber;
import com.fyber.ads.MediationAd;
import com.fyber.mediation.adcolony.AdColonyMediationAdapter;
import com.fyber.mediation.applovin.AppLovinAdapter;
import com.fyber.mediation.inmobi.InmobiAdapter;
import com.fyber.mediation.tapjoy.TapjoyAdapter;
import com.fyber.mediation.vungle.VungleAdapter;
import com.fyber.reporters.installs.InstallRequester;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.RequestListener;
import com.fyber.requesters.request.BaseRequester;
import com.fyber.requesters.request.RequestBuilder;
import com.fyber.ui.loading.LoadingSpinnerView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Does the Fyber SDK's part for the mediation adapters under Robolectric: it starts each adapter with
 * a config, requests and shows each of its formats and prints the events that come back, then runs
 * the SDK's request, report and loading-spinner pieces. Start:
 * mvn -q test-compile exec:exec@start -Dstart.main=com.fyber.mediation.MediationHost
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediationHost {

    public static void main(String[] args) {
        // Running through JUnitCore lets the Robolectric runner set up the Android environment
        // before run executes.
        JUnitCore.main(MediationHost.class.getName());
    }

    public static Activity activity() {
        // setup drives the activity through create, start and resume, so adapters get a live
        // activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The AppLovin SDK key, which the app's manifest would carry.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData = new android.os.Bundle();
        // Fetches the package info again so the key lands in the bundle set just above; the Bundle
        // is fresh on each call.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString("applovin.sdk.key", "key");
        return activity;
    }

    public static Map<String, Object> config(Object... keysAndValues) {
        Map<String, Object> config = new HashMap<>();
        // Arguments alternate key and value. Example: config("a", 1, "b", 2) gives {a=1, b=2}; no
        // arguments give an empty map. An odd count throws on the missing value, and a non-String
        // key fails the cast.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            config.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return config;
    }

    public static void idle() {
        // Runs every task now queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Requests the ad, shows it once the network has answered, and returns the events told. */
    public static List<String> play(MediationAd<?> ad, Activity activity) {
        // Final so the anonymous listener can add to it; events arrive in the order told.
        final List<String> events = new ArrayList<>();
        ad.setListener(new MediationAd.Listener() {
            @Override
            public void onAdEvent(MediationAd<?> ad, String event) {
                events.add(event);
            }
        });
        ad.request(activity);
        // Idling between request and display lets the request's posted work finish first.
        idle();
        ad.display(activity);
        idle();
        return events;
    }

    private static void print(String name, MediationAd<?> ad, Activity activity) {
        // A null ad prints not started; otherwise the event list is printed, possibly empty.
        System.out.println(name + ": " + (ad == null ? "not started" : play(ad, activity)));
    }

    @Test
    public void run() throws Exception {
        Activity activity = activity();

        AdColonyMediationAdapter adColony = new AdColonyMediationAdapter();
        // Each adapter is started and the looper idled before its ads are fetched, so start work
        // posted to the main thread has run.
        adColony.start(activity, config("app.id", "app1", "zone.ids.interstitial", "zi", "zone.ids.rewarded.video", "zr"));
        idle();
        print("AdColony interstitial", adColony.getInterstitialAd(), activity);
        print("AdColony rewarded video", adColony.getRewardedVideoAd(), activity);

        AppLovinAdapter appLovin = new AppLovinAdapter();
        // No config entries are passed; the key goes through the meta-data set in activity.
        appLovin.start(activity, config());
        idle();
        print("AppLovin interstitial", appLovin.b(), activity);
        print("AppLovin rewarded video", appLovin.f(), activity);

        InmobiAdapter inMobi = new InmobiAdapter();
        inMobi.startAdapter(activity, config("inmobi-account-id", "account1", "inmobi-int-placement-id", "1001",
                "inmobi-rv-placement-id", "1002", "inmobi-ban-placement-id", "1003"));
        idle();
        print("InMobi interstitial", inMobi.getInterstitialMediationAdapter(), activity);
        print("InMobi rewarded video", inMobi.getVideoMediationAdapter(), activity);
        print("InMobi banner", inMobi.getBannerMediationAdapter(), activity);

        TapjoyAdapter tapjoy = new TapjoyAdapter();
        tapjoy.start(activity, config("sdkKey", "key1", "interstitialPlacementName", "int", "videoPlacementName", "video"));
        idle();
        print("Tapjoy interstitial", tapjoy.getInterstitialMediationAdapter(), activity);
        print("Tapjoy rewarded video", tapjoy.getVideoMediationAdapter(), activity);

        VungleAdapter vungle = new VungleAdapter();
        vungle.start(activity, config("interstitial.placement.id", "INT-1", "rewarded.placement.id", "RV-1"));
        print("Vungle interstitial", vungle.getInterstitialMediationAdapter(), activity);
        print("Vungle rewarded video", vungle.getVideoMediationAdapter(), activity);

        runRequestPieces(activity);
    }

    private static void runRequestPieces(Activity activity) throws Exception {
        final CountDownLatch reported = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, read back below for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            System.out.println("Report received: " + exchange.getRequestURI());
            // Status 200 with length -1 sends no body; the latch then counts the one expected
            // report.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            reported.countDown();
        });
        server.start();
        Fyber.with("12345", "user1", activity);
        // Set after the SDK is started, so requests go to the local server.
        Fyber.getSettings().baseUrl = "http://localhost:" + server.getAddress().getPort() + "/";
        try {
            RequestBuilder request = new RequestBuilder().setEndpoint("interstitial").setPlacementId("p1")
                    .setCacheEnabled(true).setAdFormats(0, 2, 4, 6, 8, 9);
            // The session is built before its resolved URL is read.
            request.buildSession();
            System.out.println("Interstitial request: " + request.getSession().getResolvedUrl());
            BaseRequester<String, String> requester = new BaseRequester<String, String>(RequestListener.class) {
                @Override
                protected void onSuccess(String ad) {
                    System.out.println("Requester success: " + ad);
                }

                @Override
                protected void onFailure(String error) {
                    System.out.println("Requester failure: " + error);
                }
            };
            requester.setRequest(request).setListener(new RequestListener() {
                @Override
                public void onRequestError(RequestError error) {
                    System.out.println("Requester error: " + error.getDescription());
                }
            });
            // Both paths are driven by hand, and idling then runs anything they posted to the main
            // looper.
            requester.notifySuccess("interstitial ad");
            requester.deliverError(RequestError.UNKNOWN_ERROR);
            idle();

            InstallRequester.create("12345").request(activity);
            // Waits up to ten seconds; the result says whether the server's handler ran.
            System.out.println("Install report " + (reported.await(10, TimeUnit.SECONDS) ? "sent" : "not sent"));
        } finally {
            // Stopped in finally with no delay, so a failing request cannot leave the port open.
            server.stop(0);
        }

        LoadingSpinnerView spinner = new LoadingSpinnerView(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(spinner);
        spinner.startSpinner();
        System.out.println("Loading spinner: " + spinner.getContentDescription() + ", " + spinner.getChildCount() + " views");
        // Started and stopped around the print, so the description and child count are read while
        // spinning.
        spinner.stopSpinner();
    }
}
