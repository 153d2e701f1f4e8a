/*
 * Drives the app from its launcher activity to a settled screen inside one JUnit test under
 * Robolectric, with BackendServer started in this process on the port taken from the api_base_url
 * string. A list of ActivityControllers stands in for the system's task. step() advances the main
 * looper, opens the activities the app started, tears down finishing ones and focuses the top one.
 * settled() builds a text fingerprint of the top screen and prints it and saves a PNG once the
 * fingerprint repeats. start() alternates these until it reaches the welcome screen or a filled
 * Featured list, or until 90 seconds pass.
 */
package se.prirevo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import se.prirevo.app.list.FeaturedPrireVoFragment;

/**
 * Starts the app as a launcher would, under Robolectric, with the backend stand-in running in this
 * process: the launcher activity named by the manifest opens, the main looper runs as time passes,
 * and each screen that comes up is printed (activity, fragments, dialogs, the texts shown) and saved
 * as a PNG under target/screens. With --press-start the welcome screen's start button is pressed,
 * and the main screen's Featured list is printed. Start:
 * mvn -q test-compile exec:exec@start -Dstart.main=se.prirevo.app.AppStart [-Dstart.args=--press-start]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    /**
     * Relative to the working directory, and emptied by deleteAll at the start of each run before
     * any screen is saved.
     */
    private static final File SCREENS = new File("target/screens");

    /**
     * Controllers in start order, with the last one as the top activity; open() pushes onto it and
     * step() removes finishing entries from any position.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Fingerprint last printed and saved, so a screen that stays unchanged is written only once.
     */
    private String shown = "";
    /**
     * Fingerprint from the previous settled() call, used to count repeats.
     */
    private String last = "";
    /**
     * Consecutive settled() calls that saw the same fingerprint; any change resets it to 0.
     */
    private int sameFor;
    /**
     * Numbers the PNG files in print order.
     */
    private int screens;

    /**
     * Runs the class through JUnitCore so the Robolectric runner builds the Android environment;
     * options travel as system properties because the runner creates the test instance and passes
     * it no arguments.
     */
    public static void main(String[] args) {
        // A bound service is created and bound as the device would (Robolectric's opt-in).
        System.setProperty("robolectric.bindRealServices", "true");
        // The arguments are joined and searched as a substring: ["--press-start"] sets "true", and
        // any other arguments, or none, set "false".
        System.setProperty("start.pressStart", String.valueOf(String.join(" ", args).contains("--press-start")));
        Result result = new JUnitCore().run(AppStart.class);
        for (Failure failure : result.getFailures()) {
            // JUnitCore alone reports nothing, so the stack trace of each failure is printed here.
            System.out.println(failure.getTrace());
        }
        // The exit code is 0 only when the single test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // What the device does at process start: the manifest's Firebase start-up provider runs.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
        // Unlike the screens directory, the backend's data directory is kept between runs.
        File data = new File("target/backend-data");
        // The port comes from the app's own base URL, so the app's requests reach this in-process
        // server.
        int port = new URL(app.getString(R.string.api_base_url)).getPort();
        // Retries once a second; the BindException is rethrown when tries reaches 60, so at most
        // 61 attempts, about one minute of waiting.
        for (int tries = 0; ; tries++) {
            try {
                new BackendServer(port, data).start();
                break;
            } catch (BindException e) {
                // Another program (a test run) holds the port for a while.
                if (tries == 60) throw e;
                System.out.println("> port " + port + " busy, waiting");
                Thread.sleep(1000);
            }
        }
        // Old PNGs are removed so numbering starts again at 01.
        deleteAll(SCREENS);
        SCREENS.mkdirs();
        // Reads the property set in main; Boolean.getBoolean gives false when the test runs
        // without main.
        boolean pressStart = Boolean.getBoolean("start.pressStart");

        // The launcher's intent, resolved through the manifest.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first launcher match; get(0) throws if the manifest declares no launcher
        // activity for the package.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        // Setting the class name explicitly gives the intent a component, which open() requires
        // before it will start the activity.
        launch.setClassName(app, launcher.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        open(launch);

        // Makes sure the start button is clicked only once, even if the welcome screen stays on
        // top for further steps.
        boolean pressed = false;
        // Wall-clock limit. Each step advances 100 ms of app time but costs at least 30 ms of real
        // time.
        long end = System.currentTimeMillis() + 90_000;
        while (System.currentTimeMillis() < end) {
            step();
            Activity top = top();
            // Nothing is acted on until the screen has stayed unchanged; settled() also does the
            // printing.
            if (!settled()) continue;
            if (top instanceof WelcomeActivity && !pressed) {
                // Without --press-start, the run ends successfully at the settled welcome screen.
                if (!pressStart) return;
                System.out.println("> pressing " + app.getResources().getResourceEntryName(R.id.welcome_button_start));
                top.findViewById(R.id.welcome_button_start).performClick();
                pressed = true;
            } else if (top instanceof MainActivity && sameFor >= 20 && printFeatured((MainActivity) top)) {
                return;
            }
        }
        throw new AssertionError("the app did not reach its " + (pressStart ? "main" : "welcome") + " screen");
    }

    /** Runs the main looper for 100 ms of app time while the backend answers in real time. */
    private void step() throws Exception {
        // The looper clock moves 100 ms and runs the tasks that fall due. The 30 ms real sleep
        // gives the backend's threads time to answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(30);
        Intent next;
        // Activities the app started are queued on the shadow application; they are drained and
        // opened in order.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            open(next);
        }
        // Iterates from the end so that remove(i) does not shift entries still to be visited; each
        // finishing activity is paused, stopped and destroyed.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                stack.remove(i).pause().stop().destroy();
            }
        }
        // After an activity above it is destroyed, the new top lacks window focus and is resumed,
        // made visible and focused again.
        if (!stack.isEmpty() && !stack.get(stack.size() - 1).get().hasWindowFocus()) {
            stack.get(stack.size() - 1).resume().visible().windowFocusChanged(true);
        }
    }

    /** Starts an activity, or hands a single-top activity already on top its new intent. */
    private void open(Intent intent) throws ClassNotFoundException {
        // Intents without an explicit component, or whose class lies outside this class's package
        // prefix, are only logged and never started.
        String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        if (name == null || !name.startsWith(getClass().getPackage().getName())) {
            System.out.println("> intent for another app: " + intent);
            return;
        }
        Activity top = top();
        // A single-top intent for the class already on top reaches that instance through
        // newIntent, and nothing is pushed.
        if (top != null && top.getClass().getName().equals(name)
                && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            stack.get(stack.size() - 1).newIntent(intent);
            return;
        }
        // The old top is paused and stopped before the new one is set up, unless it is already
        // finishing, in which case step() will destroy it.
        if (top != null && !top.isFinishing()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        // setup() takes the new activity through create, start, resume and visible.
        stack.add(Robolectric.buildActivity(type, intent).setup());
    }

    /**
     * Null when the stack is empty.
     */
    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Prints and saves the screen once it has stayed the same for 300 ms. */
    private boolean settled() throws Exception {
        Activity top = top();
        if (top == null) return false;
        // Produces a fingerprint such as "== MainActivity | SomeFragment" followed by one indented
        // line per text on screen.
        StringBuilder screen = new StringBuilder("== " + top.getClass().getSimpleName());
        List<View> windows = new ArrayList<>();
        windows.add(top.getWindow().getDecorView());
        if (top instanceof FragmentActivity) {
            // Walks nested fragments. A showing dialog fragment adds its window, so its texts are
            // read and its image is drawn into the PNG.
            for (Fragment fragment : fragments(((FragmentActivity) top).getSupportFragmentManager().getFragments())) {
                Dialog dialog = fragment instanceof DialogFragment ? ((DialogFragment) fragment).getDialog() : null;
                if (dialog != null && dialog.isShowing()) {
                    screen.append(" | dialog ").append(fragment.getClass().getSimpleName());
                    windows.add(dialog.getWindow().getDecorView());
                } else if (fragment.isResumed() && fragment.isVisible() && fragment.getUserVisibleHint()) {
                    screen.append(" | ").append(fragment.getClass().getSimpleName());
                }
            }
        }
        for (View window : windows) {
            texts(window, screen);
        }
        String state = screen.toString();
        // For fingerprints A, A, A, A, sameFor goes 0, 1, 2, 3, so the fourth call returns true.
        // That means three unchanged 100 ms steps.
        sameFor = state.equals(last) ? sameFor + 1 : 0;
        last = state;
        if (sameFor < 3) return false;
        // Returns true on every settled call, but prints and saves only when the fingerprint
        // differs from the last one shown.
        if (!state.equals(shown)) {
            shown = state;
            System.out.println(state);
            // For example, the third saved screen of MainActivity becomes 03-MainActivity.png.
            File png = new File(SCREENS, String.format("%02d-%s.png", ++screens, top.getClass().getSimpleName()));
            save(windows, png);
            System.out.println("   (" + png + ")");
        }
        return true;
    }

    /**
     * Pre-order walk: each fragment, then its child fragments. The child manager is only read for
     * added fragments, since it needs a host.
     */
    private static List<Fragment> fragments(List<Fragment> fragments) {
        List<Fragment> all = new ArrayList<>();
        for (Fragment fragment : fragments) {
            all.add(fragment);
            if (fragment.isAdded()) all.addAll(fragments(fragment.getChildFragmentManager().getFragments()));
        }
        return all;
    }

    /** The texts of the views that are on screen, in layout order. */
    private static void texts(View view, StringBuilder out) {
        Rect visible = new Rect();
        // Views not shown, or clipped entirely off screen, are skipped together with their whole
        // subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(visible)) return;
        if (view instanceof TextView) {
            // Runs of whitespace, newlines included, collapse to single spaces so each text fits
            // on one line; "Buy\n  now " becomes "Buy now". Empty texts add nothing, and button
            // labels count because buttons are TextViews.
            String text = ((TextView) view).getText().toString().trim().replaceAll("\\s+", " ");
            if (!text.isEmpty()) out.append("\n   ").append(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window with its dialogs centred on it into a PNG. */
    private static void save(List<View> windows, File png) throws Exception {
        // The activity's decor view comes first and sets the bitmap size; createBitmap throws if
        // that view has no width or height yet.
        View decor = windows.get(0);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (View dialog : windows.subList(1, windows.size())) {
            canvas.save();
            // Centres each dialog: on a 720x1280 decor, a 600x400 dialog is drawn at offset (60,
            // 440).
            canvas.translate((decor.getWidth() - dialog.getWidth()) / 2f, (decor.getHeight() - dialog.getHeight()) / 2f);
            // drawARGB fills the whole clip, which stays the full bitmap after translate, so the
            // dim covers the entire screen beneath the dialog.
            canvas.drawARGB(0x99, 0, 0, 0);
            dialog.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Prints the Featured list once it holds items. */
    private static boolean printFeatured(MainActivity activity) {
        for (Fragment fragment : fragments(activity.getSupportFragmentManager().getFragments())) {
            if (!(fragment instanceof FeaturedPrireVoFragment) || fragment.getView() == null) continue;
            RecyclerView list = fragment.getView().findViewById(R.id.smart_face_recycler_view);
            // Returns false while the adapter is missing or empty, so start() keeps stepping. Only
            // the first Featured fragment that has a view is read.
            if (list.getAdapter() == null || list.getAdapter().getItemCount() == 0) return false;
            int count = list.getAdapter().getItemCount();
            System.out.println("Featured (" + count + " items):");
            // Scrolled through as a user would, each row read as it is shown.
            for (int position = 0; position < count; position++) {
                list.scrollToPosition(position);
                list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                View row = list.getLayoutManager().findViewByPosition(position);
                TextView name = row.findViewById(R.id.smart_face_list_item_name);
                TextView price = row.findViewById(R.id.smart_face_item_price);
                // The position is right-aligned in two columns and the name padded to 16, so the
                // prices line up.
                System.out.println(String.format("   %2d  %-16s %s", position + 1, name.getText(), price.getText()));
            }
            return true;
        }
        return false;
    }

    /**
     * Deletes only the plain files directly inside dir; when dir does not exist, listFiles gives
     * null and nothing happens.
     */
    private static void deleteAll(File dir) {
        File[] files = dir.listFiles();
        if (files != null) for (File file : files) file.delete();
    }
}
