/*
 * Starts the live wallpaper service and engine under Robolectric, with GLES20 calls recorded by
 * RecordingGLES20, and plays the GL thread's calls on the engine's renderer by hand. start()
 * creates the service and a non-preview engine, gives the renderer a 1080x1920 surface, then draws
 * frames until the default wallpaper is current and loaded and prints three more. With a zip
 * argument it unpacks the package, selects it and repeats. The public static helpers reach private
 * fields by name through reflection, so they must follow any rename in the engine, renderer and
 * holder classes.
 */
package se.prirevo.engine;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collection;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import se.prirevo.app.service.PrireVoWallpaperService;
import se.prirevo.engine.gfx.RecordingGLES20;
import se.prirevo.engine.gfx.geometry.GeometryBatch;
import se.prirevo.engine.gfx.geometry.attribute.transform.transformer.ValueTransformer;
import se.prirevo.engine.prirevo.AssetUnpacker;
import se.prirevo.engine.prirevo.CompositeNode;
import se.prirevo.engine.prirevo.PrireVoData;
import se.prirevo.engine.prirevo.PrireVoHolder;
import se.prirevo.engine.utils.PrireVoHelper;

/**
 * Starts the live wallpaper under Robolectric as the system would: it creates the wallpaper service
 * and its engine, makes the engine visible, plays the device's GL thread (surface created, surface
 * changed, frames) and prints what was loaded and drawn, first for the bundled default wallpaper,
 * then for a package zip given as argument, selected as the app selects a downloaded one. Start:
 * mvn -q test-compile exec:exec@start -Dstart.main=se.prirevo.engine.WallpaperStart [-Dstart.args=PACKAGE.zip]
 * The tests drive the wallpaper through the same device part.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGLES20.class)
public class WallpaperStart {

    public static void main(String[] args) {
        // An empty value means no package; start() checks it with isEmpty.
        System.setProperty("start.package", args.length > 0 ? args[0] : "");
        Result result = JUnitCore.runClasses(WallpaperStart.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        WallpaperService service = startService();
        System.out.println("Service " + service.getClass().getName() + " started");
        // Passing false makes the engine behave as the home-screen wallpaper rather than as a
        // picker preview.
        WallpaperService.Engine engine = createEngine(service, false);
        PrireVoRenderer renderer = renderer(engine);
        surface(renderer, 1080, 1920);
        // show() blocks until the holder named "default" is current and no longer pending;
        // drawFrames then prints three frames.
        drawFrames(renderer, show(renderer, "default"), 3);

        String zip = System.getProperty("start.package", "");
        if (!zip.isEmpty()) {
            // The id is the zip's base name. It names the install directory and is the holder name
            // that show() waits for.
            String id = install(service, new File(zip));
            PrireVoHelper.selectPrireVo(service, id, id, true);
            drawFrames(renderer, show(renderer, id), 3);
        }
    }

    /** The app's wallpaper service, created as the system creates it. */
    public static WallpaperService startService() {
        // create() runs only the service's onCreate; no binding takes place.
        return Robolectric.buildService(PrireVoWallpaperService.class).create().get();
    }

    /**
     * Creates an engine as the system's attach does: it carries the preview flag of the system's
     * engine wrapper (made here without its binder set-up), then gets onCreate and becomes visible.
     */
    public static WallpaperService.Engine createEngine(WallpaperService service, boolean preview) throws Exception {
        WallpaperService.Engine engine = service.onCreateEngine();
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        // allocateInstance creates the private nested wrapper class without running its
        // constructor, which needs the system's binder. Only mIsPreview is set afterwards, so
        // every other wrapper field stays at its default.
        Object wrapper = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe,
                Class.forName(WallpaperService.class.getName() + "$IWallpaperEngineWrapper", true,
                        WallpaperService.class.getClassLoader()));
        ReflectionHelpers.setField(wrapper, "mIsPreview", preview);
        // With the wrapper attached, the engine's isPreview() reads mIsPreview from it.
        ReflectionHelpers.setField(engine, "mIWallpaperEngine", wrapper);
        // onCreate runs before the visibility change, in the order the system uses.
        engine.onCreate(engine.getSurfaceHolder());
        engine.onVisibilityChanged(true);
        return engine;
    }

    public static PrireVoRenderer renderer(WallpaperService.Engine engine) {
        // Reads the engine's surfaceView field and then its renderer field; a renamed field fails
        // here at runtime.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(engine, "surfaceView"), "renderer");
    }

    /** The GL thread's first two calls on a new surface. */
    public static void surface(PrireVoRenderer renderer, int width, int height) {
        // The GL and config arguments are null; only the width and height reach the renderer.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, width, height);
    }

    /** Plays frames, running the main looper between them, until wallpaper id is drawn. */
    public static PrireVoHolder show(PrireVoRenderer renderer, String id) throws InterruptedException {
        // 15 s wall-clock limit. Each pass runs the pending main-looper tasks, draws one frame and
        // sleeps 5 ms.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            renderer.onDrawFrame(null);
            PrireVoHolder holder = current(renderer);
            // Requires an exact name match and a holder that is no longer pending.
            if (holder != null && holder.getName().equals(id) && !holder.isPending()) {
                return holder;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("wallpaper " + id + " was not shown");
    }

    public static PrireVoHolder current(PrireVoRenderer renderer) {
        return ReflectionHelpers.getField(renderer, "currentPrireVo");
    }

    public static PrireVoData layout(PrireVoHolder holder) {
        return ReflectionHelpers.getField(holder, "layout");
    }

    public static void idle() {
        // Runs only tasks already due without moving the clock, unlike the idleFor call in
        // drawFrames.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Unzips a package into files/prirevo/ID (its entries lie under src/), as a download does. */
    public static String install(Context context, File zip) throws IOException {
        // "night.zip" gives the id "night"; a name that does not end in .zip is used whole.
        String id = zip.getName().replaceFirst("\\.zip$", "");
        File dir = AssetUnpacker.getPrirevoDir(context, id);
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File file = new File(dir, entry.getName());
                file.getParentFile().mkdirs();
                // readAllBytes returns only the current entry's bytes, because the zip stream ends
                // at each entry boundary. Existing files are overwritten.
                Files.write(file.toPath(), in.readAllBytes());
            }
        }
        return id;
    }

    /** Draws frames 100 ms apart and prints each, with the values its transformers set. */
    private static void drawFrames(PrireVoRenderer renderer, PrireVoHolder holder, int count) throws InterruptedException {
        System.out.println("Wallpaper " + holder.getName() + " loaded and switched in");
        PrireVoData layout = layout(holder);
        // counts[0] holds batches and counts[1] nodes. They are counted once before the frames are
        // drawn.
        int[] counts = new int[2];
        count(layout.getOwner(), counts);
        // The collection is taken once from the active renderer; its size is read again for every
        // frame printed.
        Collection<?> running = ReflectionHelpers.getField(ReflectionHelpers.getField(holder, "activeRenderer"), "transformers");
        for (int i = 1; i <= count; i++) {
            // Each frame follows 100 ms of looper time and 100 ms of real time, so time-driven
            // transformers move between frames.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            // The recording is cleared so that only this frame's GL calls are printed.
            RecordingGLES20.calls.clear();
            renderer.onDrawFrame(null);
            StringBuilder values = new StringBuilder();
            for (ValueTransformer<?, ?> transformer : layout.getTransformers()) {
                values.append(", ").append(transformer.getAttribute().type.label).append(' ')
                        .append(transformer.getAttribute().getOutput());
            }
            // Only recorded calls that start with "quad" or "elements" are listed, and "quad" is
            // rewritten as "quad indices".
            System.out.printf("Frame %d: wallpaper %s, layout %.0fx%.0f, %d nodes in %d batches, %d of %d transformers running%s; drawn: %s%n",
                    i, holder.getName(), layout.getSize()[0], layout.getSize()[1], counts[1], counts[0],
                    running.size(), layout.getTransformers().size(), values,
                    RecordingGLES20.calls.stream().filter(c -> c.startsWith("quad") || c.startsWith("elements"))
                            .map(c -> c.replace("quad", "quad indices")).collect(Collectors.joining(", ")));
        }
    }

    /** Counts the batches and their nodes under a scene node. */
    private static void count(Object node, int[] counts) {
        // A batch adds 1 to counts[0] and the size of its nodes to counts[1]. A composite recurses
        // into its children, then its overlays, and other nodes add nothing. A composite holding
        // batches of 3 and 2 nodes gives {2, 5}.
        if (node instanceof GeometryBatch) {
            counts[0]++;
            counts[1] += ((Collection<?>) ReflectionHelpers.getField(node, "nodes")).size();
        } else if (node instanceof CompositeNode) {
            for (String list : new String[]{"children", "overlays"}) {
                for (Object child : (Collection<?>) ReflectionHelpers.getField(node, list)) {
                    count(child, counts);
                }
            }
        }
    }
}
