/*
 * Shared Robolectric setup for the screen tests. start() puts process-wide state back as a fresh
 * app process would have it: Firebase, Backend, the notification helper's instance and
 * CreditsManager's pending requests. mainScreen() builds on that to give a MainActivity for a new
 * account, with the opening announcement already dismissed. Every wait goes through runUntil,
 * which advances the main looper, so nextStarted, fragment and dialog are mostly used inside its
 * conditions.
 */
package se.prirevo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import se.prirevo.app.dialog.DefaultOptionDialog;
import se.prirevo.app.dialog.DialogQueue;
import se.prirevo.app.network.Backend;
import se.prirevo.app.notification.NotificationHandler;

/**
 * Test helper: does what the device does for the app (Firebase's start-up provider, services
 * created when bound), with the backend stand-in running, opens the main screen for a new user and
 * runs the main looper as time passes.
 */
public final class AppHost {

    public static Application start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This property is set before anything is bound, so that Robolectric creates the real
        // service when one is bound.
        System.setProperty("robolectric.bindRealServices", "true");
        // Firebase is set up once per application, and the provider is skipped when an app already
        // exists.
        if (FirebaseApp.getApps(app).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
        }
        Backend.start(app);
        // A new process: the notification helper is made again for this test's application.
        java.lang.reflect.Field helper = NotificationHandler.class.getDeclaredField("instance");
        // setAccessible lets the static field be cleared whatever its declared access; passing
        // null as the target works because the field is static.
        helper.setAccessible(true);
        helper.set(null, null);
        // Nor is a credits request of an earlier test still pending.
        se.prirevo.app.credits.CreditsManager.getInstance().reset();
        return app;
    }

    /** The main screen of a user whose account has just been made. */
    public static MainActivity mainScreen() {
        Backend.createAccount(RuntimeEnvironment.getApplication());
        // A new process starts with no dialog waiting (an earlier test's activity is never destroyed).
        DialogQueue.getInstance().clear();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // First the balance must be loaded, then the wait turns to the announcement dialog.
        runUntil(() -> se.prirevo.app.util.CoinBalance.isAvailable());
        // The server's announcement comes up first; the user closes it.
        runUntil(() -> dialog(activity, DefaultOptionDialog.class) != null);
        dialog(activity, DefaultOptionDialog.class).getDialog().findViewById(R.id.base_dialog_option_1_button).performClick();
        // The button's click only starts the close, so this waits until the dialog is actually
        // gone before returning.
        runUntil(() -> dialog(activity, DefaultOptionDialog.class) == null);
        return activity;
    }

    /** Runs the main looper, 100 ms of app time a step, until done, for at most 20 s. */
    public static void runUntil(BooleanSupplier done) {
        // The 20 s limit is wall-clock time and is separate from the 100 ms of looper time each
        // step advances. For example, a condition that becomes true after 300 ms of app time needs
        // three steps.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The short real sleep gives work on other threads time to post its results before the
            // condition is checked again.
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The next activity the app starts, once it has started one. */
    public static Intent nextStarted() {
        Application app = RuntimeEnvironment.getApplication();
        // peek leaves the intent queued, and getNextStartedActivity then removes it, so each call
        // consumes exactly one started activity.
        runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /** The added fragment of this type, searched through the child fragments too. */
    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        return find(activity.getSupportFragmentManager().getFragments(), type);
    }

    /** The added dialog fragment of this type while its dialog is shown, else null. */
    public static <T extends DialogFragment> T dialog(FragmentActivity activity, Class<T> type) {
        T dialog = fragment(activity, type);
        // A fragment that is added but has no dialog, because it is not shown yet or was
        // dismissed, counts as absent. This is what lets a wait for a dialog to close succeed.
        return dialog != null && dialog.getDialog() != null ? dialog : null;
    }

    private static <T extends Fragment> T find(List<Fragment> fragments, Class<T> type) {
        for (Fragment fragment : fragments) {
            // The search is depth-first in fragment-manager order: a matching added fragment is
            // returned before its children are searched, and the children of fragments that are
            // not added are skipped.
            if (type.isInstance(fragment) && fragment.isAdded()) return type.cast(fragment);
            T child = fragment.isAdded() ? find(fragment.getChildFragmentManager().getFragments(), type) : null;
            if (child != null) return child;
        }
        return null;
    }
}
