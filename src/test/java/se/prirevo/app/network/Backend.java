package se.prirevo.app.network;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import backend.BackendServer;
import se.prirevo.app.R;

/**
 * Test helper: starts the backend stand-in once per test JVM on the address the settings name,
 * creates accounts and buys wallpapers on it, and runs the main looper until a callback has answered.
 */
public final class Backend {

    private static final File DATA = new File("target/backend-data");
    /**
     * Set once the server runs or its port proves taken, after which later calls only remove the
     * versions file.
     */
    private static boolean started;

    public static void start(Context context) throws IOException {
        // Each test starts with the versions of the day.
        new File(DATA, "versions.properties").delete();
        if (started) return;
        try {
            new BackendServer(new URL(context.getString(R.string.api_base_url)).getPort(),
                    DATA).start();
        } catch (BindException e) {
            // Already started in this JVM by a test of another Robolectric sandbox.
        }
        started = true;
    }

    /** Publishes a new version of the app ("app") or of a wallpaper (its id), as the server's admin would. */
    public static void publishVersion(String key, int version) throws IOException {
        // Files.writeString replaces the whole file, so only the last key published is kept in it.
        Files.writeString(new File(DATA, "versions.properties").toPath(), key + "=" + version + "\n");
    }

    public static <T> T await(AtomicReference<T> result) {
        // Waits at most 15 seconds, idling the main looper every 5 ms so that answers posted to
        // the main thread are delivered. A callback must set a non-null value, since null is read
        // as no answer yet.
        long end = System.currentTimeMillis() + 15000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        if (result.get() == null) throw new AssertionError("no answer from the server");
        return result.get();
    }

    /** Creates an anonymous account; its user token is then stored. */
    public static void createAccount(Context context) {
        // Index 1 of the answer is the error, which is null on success.
        Object error = accountAction(context, AccountAction.CREATE, null)[1];
        if (error != null) throw new AssertionError("account not created: " + error);
    }

    /** Runs an account action (token: the Google token, or null) and answers {extras, error}. */
    public static Object[] accountAction(Context context, AccountAction action, String token) {
        AtomicReference<Object[]> result = new AtomicReference<>();
        ServerHelper.performAccountAction(context, action, token,
                (extras, error) -> result.set(new Object[]{extras, error}));
        return await(result);
    }

    /** Buys (activates) a wallpaper for the stored account: "ok", or the RequestErrorResult. */
    public static Object activate(Context context, String id) {
        AtomicReference<Object> result = new AtomicReference<>();
        ServerHelper.activatePrireVo(context, id, new ServerCallback() {
            public void onSuccess() { result.set("ok"); }
            public void onFailure(ServerHelper.RequestErrorResult error) { result.set(error); }
        });
        return await(result);
    }
}
