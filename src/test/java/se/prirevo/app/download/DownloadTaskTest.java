package se.prirevo.app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.core.app.NotificationCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import se.prirevo.app.network.Backend;
import se.prirevo.app.network.ServerHelper.RequestErrorResult;
import se.prirevo.engine.prirevo.AssetUnpacker;
import se.prirevo.engine.prirevo.EncryptedAssetUnpacker;
import se.prirevo.engine.utils.PreferenceUtils;

/** A wallpaper package is fetched from the backend stand-in and unpacked where the engine reads it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadTaskTest {

    private static final String ID = "5f0c00000000000000000001";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Backend.start(app);
        Backend.createAccount(app);
    }

    /**
     * The callback stores "ok" for a finish with no error, the error itself otherwise and
     * "stopped" for a stop. The reference is therefore never set to null, so await can tell an
     * answer from no answer yet. Progress reports are ignored.
     */
    private DownloadTask task(String id, AtomicReference<Object> result) {
        return new DownloadTask(app, "label", id, 1, null, new DownloadCallback() {
            public void onProgress(int notificationId, NotificationCompat.Builder notification, String prireVoId, int progress) { }
            public void onFinished(int notificationId, String prireVoId, NotificationCompat.Builder notification, RequestErrorResult error) {
                result.set(error == null ? "ok" : error);
            }
            public void onStopped(int notificationId, String prireVoId) { result.set("stopped"); }
        });
    }

    private Object download(String id) {
        AtomicReference<Object> result = new AtomicReference<>();
        task(id, result).start();
        return Backend.await(result);
    }

    @Test
    public void anOwnedPackageIsUnpackedForTheEngine() throws Exception {
        assertEquals("ok", Backend.activate(app, ID));

        assertEquals("ok", download(ID));
        File src = AssetUnpacker.getSourceDir(app, ID);
        assertTrue(new File(src, "manifest").isFile());
        // The archive, named from the id and the version, is gone once unpacked, and the installed
        // version 1 is recorded under the package id.
        assertFalse(new File(AssetUnpacker.getPrirevoDir(app, ID), ID + "_v1.zip").exists());
        assertEquals(1, PreferenceUtils.getInt(app, ID, 0));
        try (InputStream layout = new EncryptedAssetUnpacker().openFile(src, "layout.xml")) {
            String text = new String(layout.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(text, text.startsWith("<PrireVo width=\"1000\""));
        }
    }

    @Test
    public void anUpdateStoppedWhileItsPackageComesInKeepsTheInstalledVersion() throws Exception {
        assertEquals("ok", Backend.activate(app, ID));
        assertEquals("ok", download(ID));
        Backend.publishVersion(ID, 2);

        // The user stops the update: its worker sees the stop after the first piece of the package.
        DownloadTask update = task(ID, new AtomicReference<>());
        // Cancelling before doInBackground runs it on the test thread, so its result is read
        // directly and not through the callback. The stop must leave the version 1 files and the
        // stored 1 as they were, with no v2 archive.
        update.cancel(false);
        assertEquals(RequestErrorResult.OPERATION_CANCELLED, update.doInBackground().error);
        assertTrue(new File(AssetUnpacker.getSourceDir(app, ID), "manifest").isFile());
        assertFalse(new File(AssetUnpacker.getPrirevoDir(app, ID), ID + "_v2.zip").exists());
        assertEquals(1, PreferenceUtils.getInt(app, ID, 0));
    }

    @Test
    public void aPackageNotOwnedIsRefusedAndLeavesNothing() {
        // Without Backend.activate for this id the server refuses it, no package directory is
        // created and the preference keeps its default 0.
        assertEquals(RequestErrorResult.RESPONSE_NOT_OK, download("5f0c00000000000000000002"));
        assertFalse(AssetUnpacker.getPrirevoDir(app, "5f0c00000000000000000002").exists());
        assertEquals(0, PreferenceUtils.getInt(app, "5f0c00000000000000000002", 0));
    }
}
