package se.prirevo.app.list.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.cardview.widget.CardView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.prirevo.app.AppHost;
import se.prirevo.app.MainActivity;
import se.prirevo.app.R;
import se.prirevo.app.credits.CreditsManager;
import se.prirevo.app.network.Backend;
import se.prirevo.app.util.CoinBalance;
import se.prirevo.app.util.DownloadManager;
import se.prirevo.engine.utils.PreferenceUtils;
import se.prirevo.engine.utils.PrireVoHelper;

/** The detail screen: buying an item, not enough credits, the download and the apply, the banner. */
@RunWith(RobolectricTestRunner.class)
public class DetailScreenTest {
    private static final String MEADOW = "5f0c00000000000000000004"; // 70 credits
    private static final String NEBULA = "5f0c00000000000000000005"; // 90 credits
    private static final String CANYON = "5f0c0000000000000000000a"; // 90 credits
    private static final String AURORA = "5f0c00000000000000000001"; // free
    private static final String DUNE = "5f0c00000000000000000006"; // 10 credits
    private static final String TIDE = "5f0c00000000000000000003"; // has a video

    private Application app;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = AppHost.start();
        activity = AppHost.mainScreen();
    }

    private Button openDetail(String id) {
        activity.showFragment("detailFragment", id, PrireVoDetailFragment.createArguments(id), false);
        // The button shows the layout's text until the item has loaded and set its click listener.
        AppHost.runUntil(() -> activity.findViewById(R.id.smart_face_detail_name_text) != null
                && positiveButton().hasOnClickListeners());
        return positiveButton();
    }

    /**
     * Looked up again on every call, since a reopened detail screen brings its own button.
     */
    private Button positiveButton() {
        return activity.findViewById(R.id.smart_face_detail_positive_button);
    }

    private Button negativeButton() {
        return activity.findViewById(R.id.smart_face_detail_negative_button);
    }

    @Test
    public void buyingDownloadsAndInstallsTheItemAndApplyingSelectsIt() {
        assertEquals("Buy for 70", openDetail(MEADOW).getText().toString());
        positiveButton().performClick();

        // A stored version above 0 marks the install as finished. The 30 is the starting 100
        // credits less Meadow's 70, and ownership and the files are checked only after that point.
        AppHost.runUntil(() -> PreferenceUtils.getInt(app, MEADOW, 0) > 0);
        assertEquals(30, CoinBalance.getBalance());
        assertTrue(CoinBalance.isOwned(MEADOW));
        assertTrue(PrireVoHelper.exists(app, MEADOW));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AppHost.runUntil(() -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> "Meadow downloaded".equals(String.valueOf(shadowOf(n).getContentTitle()))));

        // The download ends with the live-wallpaper chooser for the app's wallpaper service.
        Intent chooser = AppHost.nextStarted();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());
        // Answering the chooser with RESULT_OK makes the screen store the item as the selected
        // wallpaper and then send the user to the home screen.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(MEADOW, PreferenceUtils.getString(app, "selectedPrireVo", null));
        assertEquals(Intent.CATEGORY_HOME, AppHost.nextStarted().getCategories().iterator().next());
    }

    @Test
    public void tooFewCreditsShowTheNotEnoughCreditsDialog() {
        // Buying Nebula for 90 leaves 10 credits. The refresh brings the app's balance in line
        // with the server before Canyon, also 90, is tried.
        assertEquals("ok", Backend.activate(app, NEBULA));
        CreditsManager.getInstance().refresh();
        AppHost.runUntil(() -> CoinBalance.getBalance() == 10);

        openDetail(CANYON).performClick();
        AppHost.runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("NotEnoughCreditsDialog") != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("NotEnoughCreditsDialog");
        assertNotNull(dialog.getDialog());
        assertTrue(dialog.getDialog().isShowing());
        // The refusal charges nothing and grants nothing.
        assertTrue(CoinBalance.getBalance() == 10 && !CoinBalance.isOwned(CANYON));
    }

    @Test
    public void theBannerFillsItsCard() {
        openDetail(MEADOW);
        CardView card = activity.findViewById(R.id.smart_face_detail_banner_container);
        // The banner reaches the card some time after the item loads, so the test waits for a
        // child instead of checking at once.
        AppHost.runUntil(() -> card.getChildCount() > 0);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertTrue(card.getChildAt(0).isShown());
    }

    @Test
    public void cancelStopsARunningDownload() {
        openDetail(DUNE).performClick();
        // One main-looper message at a time until the service reports progress: the download's
        // end (posted by its worker) cannot have been handled yet when the user presses Cancel.
        while (DownloadManager.getInstance().getProgress(DUNE) == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            // The short sleep gives the download worker time to reach its first progress report
            // between looper tasks.
            try { Thread.sleep(2); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // While the download runs, the negative button reads Cancel. Afterwards no version is
        // stored, that button is hidden and the positive button can be used again.
        assertEquals("Cancel", negativeButton().getText().toString());
        negativeButton().performClick();

        AppHost.runUntil(() -> !DownloadManager.getInstance().isDownloading(DUNE));
        assertEquals(0, PreferenceUtils.getInt(app, DUNE, 0));
        assertEquals(View.GONE, negativeButton().getVisibility());
        assertTrue(positiveButton().isEnabled());
    }

    @Test
    public void aNewerVersionOfAnInstalledWallpaperIsOfferedAsAnUpdateAndInstalled() throws Exception {
        openDetail(AURORA).performClick();
        // Aurora is free, so the click downloads version 1 at once, and the negative button
        // showing marks the finished install.
        AppHost.runUntil(() -> PreferenceUtils.getInt(app, AURORA, 0) == 1 && negativeButton().isShown());
        Backend.publishVersion(AURORA, 2);

        // Popping the first detail screen lets openDetail build a new one. That screen compares
        // the installed version 1 with the published 2 and labels its button Update.
        activity.getSupportFragmentManager().popBackStackImmediate();
        assertEquals("Update", openDetail(AURORA).getText().toString());
        positiveButton().performClick();
        AppHost.runUntil(() -> PreferenceUtils.getInt(app, AURORA, 0) == 2);
        assertTrue(PrireVoHelper.exists(app, AURORA));
    }

    @Test
    public void aWallpaperWithAVideoShowsThePlayer() {
        openDetail(TIDE);
        AppHost.runUntil(() -> activity.findViewById(R.id.youtube_player).isShown());
        // The player takes the header's place, so the image pager's dot indicator is hidden but
        // keeps its space.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.smart_face_detail_header_dots_view_pager).getVisibility());
    }

    @Test
    public void uninstallRemovesTheInstalledFiles() {
        openDetail(AURORA).performClick();
        AppHost.runUntil(() -> PreferenceUtils.getInt(app, AURORA, 0) > 0 && negativeButton().isShown());
        assertEquals("Uninstall", negativeButton().getText().toString());
        // The files and the stored version are checked straight after the click with no wait, so
        // uninstalling finishes on the main thread within the click.
        negativeButton().performClick();

        assertFalse(PrireVoHelper.exists(app, AURORA));
        assertEquals(0, PreferenceUtils.getInt(app, AURORA, 0));
        assertEquals(View.GONE, negativeButton().getVisibility());
    }
}
