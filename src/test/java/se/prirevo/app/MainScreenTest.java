/*
 * Tests MainActivity against Backend for a freshly created account. The cases are a cold start
 * from a wallpaper link, the outdated-version dialog, the announcement's buy and close buttons,
 * the timed rate prompt, a queued dialog, list paging and the credits screen while offline. Each
 * test stores its activity controller in main, which dialog() and list() read, so open() or an
 * explicit buildActivity has to come first. The dialogs are told apart by their title text, read
 * from the title view of BaseDialog.
 */
package se.prirevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import billing.BillingService;
import se.prirevo.app.dialog.BaseDialog;
import se.prirevo.app.dialog.DialogQueue;
import se.prirevo.app.dialog.NoConnectionDialog;
import se.prirevo.app.list.BasePrireVoListFragment;
import se.prirevo.app.list.LatestPrireVoFragment;
import se.prirevo.app.network.Backend;
import se.prirevo.app.util.CoinBalance;
import se.prirevo.engine.utils.PreferenceUtils;

/** The main screen: its lists' paging, the no-connection dialog, the server's announcement and the rate-us prompt. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private Application app;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        app = AppHost.start();
        Backend.createAccount(app);
        // Clears any dialog left queued by an earlier test, as AppHost.mainScreen also does.
        DialogQueue.getInstance().clear();
    }

    private MainActivity open() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // open() returns only once the balance is loaded and the announcement titled "Sale" is
        // shown, so callers can press its buttons straight away.
        AppHost.runUntil(() -> CoinBalance.isAvailable() && dialog("Sale") != null);
        return main.get();
    }

    /** The shown dialog with this title, or null. */
    private Dialog dialog(String title) {
        for (Fragment fragment : main.get().getSupportFragmentManager().getFragments()) {
            // Only BaseDialog fragments that have a live dialog are checked, and each one is
            // expected to have a TextView as its title.
            Dialog dialog = fragment instanceof BaseDialog ? ((DialogFragment) fragment).getDialog() : null;
            if (dialog != null && title.equals(((TextView) dialog.findViewById(R.id.base_dialog_title)).getText().toString())) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void aColdStartWithAWallpaperIdShowsItsDetailScreen() {
        // The "PrireVoID" extra carries the wallpaper id. The test passes once the detail screen's
        // name field shows "Meadow" for that id.
        Intent link = new Intent(app, MainActivity.class).putExtra("PrireVoID", "5f0c00000000000000000004");
        main = Robolectric.buildActivity(MainActivity.class, link).setup();
        AppHost.runUntil(() -> main.get().findViewById(R.id.smart_face_detail_name_text) != null
                && "Meadow".equals(((TextView) main.get().findViewById(R.id.smart_face_detail_name_text)).getText().toString()));
    }

    @Test
    public void aNewerAppVersionShowsTheOutdatedDialogWhoseButtonOpensTheStore() throws Exception {
        // The version is published on Backend before the activity is built, so the app's first
        // version check already sees it.
        Backend.publishVersion("app", 3044);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        String title = app.getString(R.string.prirevo_app_outdated_title);
        AppHost.runUntil(() -> dialog(title) != null);
        dialog(title).findViewById(R.id.base_dialog_main_offset_button).performClick();
        // The store link is the market details URI for this package.
        assertEquals("market://details?id=" + app.getPackageName(), AppHost.nextStarted().getDataString());
    }

    @Test
    public void theAnnouncementsButtonBuysItsCreditPack() {
        // The user will pay in the store for the pack the server's announcement offers.
        BillingService.setPaid("credits_600");
        open();
        dialog("Sale").findViewById(R.id.base_dialog_main_offset_button).performClick();
        // 700 is the starting 100 plus the 600 credits of credits_600.
        AppHost.runUntil(() -> CoinBalance.getBalance() == 700);
        // After the purchase, the value "d1" is stored under the SKU's key.
        assertEquals("d1", PreferenceUtils.getString(app, "credits_600", null));
    }

    @Test
    public void theRatePromptComesWhenDueAndItsButtonOpensTheStore() {
        open();
        dialog("Sale").findViewById(R.id.base_dialog_option_1_button).performClick();
        // The first start schedules the prompt three days ahead.
        long due = PreferenceUtils.getLong(app, "timeToRate", 0);
        // The 60000 ms delta allows for the time that passes between scheduling the prompt and
        // this check.
        assertEquals(3 * DAY, due - System.currentTimeMillis(), 60000);
        String rate = app.getString(R.string.prirevo_rate_us_title);

        // Back in the app two days before it is due: no prompt yet.
        PreferenceUtils.putLong(app, "timeToRate", System.currentTimeMillis() + 2 * DAY);
        main.pause().stop().restart().resume();
        // Idling the main looper runs everything the resume posted, so the absence of the dialog
        // is meaningful.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog(rate));

        // A due time one second in the past makes the prompt due on the next resume.
        PreferenceUtils.putLong(app, "timeToRate", System.currentTimeMillis() - 1000);
        main.pause().stop().restart().resume();
        AppHost.runUntil(() -> dialog(rate) != null);
        dialog(rate).findViewById(R.id.base_dialog_main_offset_button).performClick();
        // Pressing the button replaces the stored due time with -1.
        assertEquals(-1, PreferenceUtils.getLong(app, "timeToRate", 0));
        assertEquals("market", shadowOf(app).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void aUniqueDialogQueuedWhileNoneShowsComesUp() {
        open();
        dialog("Sale").findViewById(R.id.base_dialog_option_1_button).performClick();
        // The announcement has to be gone before enqueueing, because this case is about a dialog
        // queued while none is shown.
        AppHost.runUntil(() -> dialog("Sale") == null);

        String title = app.getString(R.string.no_internet_connection_title);
        DialogQueue.getInstance().enqueue(NoConnectionDialog.newInstance(R.drawable.no_internet_connection, title,
                app.getString(R.string.no_internet_connection_body), "Retry", "Close", null), main.get());
        AppHost.runUntil(() -> dialog(title) != null);
    }

    /** The main screen with the announcement closed, once the list of this type shows its first page. */
    private RecyclerView list(Class<? extends BasePrireVoListFragment> type) {
        open();
        dialog("Sale").findViewById(R.id.base_dialog_option_1_button).performClick();
        // The first page has arrived once the list fragment exists, has its view, and its
        // RecyclerView has laid out at least one child; the checks are chained because each is
        // null until the one before it holds.
        AppHost.runUntil(() -> AppHost.fragment(main.get(), type) != null && AppHost.fragment(main.get(), type).getView() != null
                && ((RecyclerView) AppHost.fragment(main.get(), type).getView().findViewById(R.id.smart_face_recycler_view)).getChildCount() > 0);
        return AppHost.fragment(main.get(), type).getView().findViewById(R.id.smart_face_recycler_view);
    }

    @Test
    public void scrollingTheLatestListDownLoadsItsNextPage() {
        RecyclerView latest = list(LatestPrireVoFragment.class);
        // The first page holds 20 items.
        assertEquals(20, latest.getAdapter().getItemCount());
        latest.scrollToPosition(15);
        // Scrolling to position 15 of 20 loads the next page, and the count reaching 25 means that
        // page added 5 items.
        AppHost.runUntil(() -> latest.getAdapter().getItemCount() == 25);
    }

    @Test
    public void offlineTheCreditsScreenShowsTheNoConnectionDialogWhoseRetrySetsItUpOnceOnline() {
        open();
        dialog("Sale").findViewById(R.id.base_dialog_option_1_button).performClick();
        ConnectivityManager connectivity = (ConnectivityManager) main.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so that it can be restored later.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Setting no active network makes the app see itself as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        main.get().showFragment("creditsFragment", null, null, false);
        String title = app.getString(R.string.no_internet_connection_title);
        AppHost.runUntil(() -> dialog(title) != null);
        // The watch-video button, set up once the connection is there.
        View video = (View) main.get().findViewById(R.id.credits_watch_video).getParent();
        assertFalse(video.hasOnClickListeners());

        // The connection is restored before Retry is pressed, so the retry finds a connection and
        // sets up the screen.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        dialog(title).findViewById(R.id.base_dialog_main_offset_button).performClick();
        AppHost.runUntil(video::hasOnClickListeners);
    }
}
