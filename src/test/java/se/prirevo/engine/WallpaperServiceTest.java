/*
 * Starts the wallpaper service through WallpaperStart, creates engines on it, and checks what each
 * engine's renderer shows as packages are installed, selected, tapped, touched, reconfigured and
 * hidden. Packages are written where a download would unpack them, and preferences or
 * PrireVoHelper choose them. The test then inspects the shown holder through node picks and the
 * layout's transformers. One service per test is shared by all its engines, and every renderer
 * made is released afterwards. Background work is waited on with await, which polls a condition
 * while moving the main looper forward.
 */
package se.prirevo.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import backend.PackageWriter;
import se.prirevo.app.R;
import se.prirevo.app.network.Backend;
import se.prirevo.engine.gfx.geometry.TexturedGeometry;
import se.prirevo.engine.gfx.geometry.attribute.AttributeType;
import se.prirevo.engine.gfx.geometry.attribute.TextureAttribute;
import se.prirevo.engine.gfx.geometry.attribute.transform.transformer.ValueTransformer;
import se.prirevo.engine.prirevo.AssetUnpacker;
import se.prirevo.engine.prirevo.PrireVoHolder;
import se.prirevo.engine.prirevo.units.TemperatureUnit;
import se.prirevo.engine.utils.PreferenceUtils;
import se.prirevo.engine.utils.PrireVoHelper;
import se.prirevo.engine.utils.Vector2f;
import se.prirevo.engine.utils.WeatherManager;

/**
 * The wallpaper service and its engine as the system drives them (see WallpaperStart): the
 * bundled default wallpaper, a downloaded package selected by the reload broadcast, taps, touches,
 * settings, config variants and visibility.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperServiceTest {
    /**
     * A single geometry whose rotation animates from 0 to 360 over 2000 ms, so its layout's first
     * transformer is a rotation.
     */
    private static final String SPINNER = "<Geometry id=\"spinner\" scale=\"0.2\">"
            + "<Attribute type=\"rotation\"><ValueSource type=\"animation\" duration=\"2000\">"
            + "<Map><Entry onSource=\"0\">0</Entry><Entry onSource=\"2000\">360</Entry></Map>"
            + "</ValueSource></Attribute></Geometry>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every renderer made by startEngine, released after each test so the next test starts without
     * them.
     */
    private final List<PrireVoRenderer> renderers = new ArrayList<>();
    /**
     * Created lazily by the first startEngine call of a test and reused by its later engines.
     */
    private WallpaperService service;

    @After
    public void release() {
        renderers.forEach(PrireVoRenderer::release);
    }

    @Test
    public void showsDefaultThenPackageSelectedByReloadBroadcast() throws Exception {
        PrireVoRenderer renderer = start(false);

        PrireVoHolder first = WallpaperStart.show(renderer, "default");
        // The bundled default layout has a node named box at x 0, and showing it unpacks its
        // sources into the files dir.
        assertEquals("box", pick(first, 0f));
        assertTrue(new File(service.getFilesDir(), "prirevo/default/src/manifest").exists());

        install("spinner", SPINNER);
        // Selecting the package sends the reload that makes the running renderer switch to it.
        PrireVoHelper.selectPrireVo(service, "spinner", "Spinner", true);

        PrireVoHolder second = WallpaperStart.show(renderer, "spinner");
        // Once the new package shows, the previous holder has been destroyed.
        assertTrue(first.isDestroyed());
        // The layout's first transformer animates rotation, so the shown holder really is the
        // spinner package.
        assertEquals("rotation", WallpaperStart.layout(second).getTransformers().get(0).getAttribute().type.label);
    }

    @Test
    public void brokenSelectionFallsBackToDefaultAndPreviewDrawsSelectedPreview() throws Exception {
        install("spinner", SPINNER);
        install("broken", "<Unknown/>");
        // The wallpaper engine reads selectedPrireVo and the preview engine reads selectedPreview,
        // so each gets a different package.
        PreferenceUtils.putString(RuntimeEnvironment.getApplication(), "selectedPrireVo", "broken");
        PreferenceUtils.putString(RuntimeEnvironment.getApplication(), "selectedPreview", "spinner");

        PrireVoRenderer wallpaper = start(false);
        PrireVoRenderer preview = start(true);

        WallpaperStart.show(wallpaper, "default");
        // Loading the broken package fails, so the wallpaper falls back to the default and the
        // preference is rewritten to default.
        assertEquals("default", PreferenceUtils.getString(service, "selectedPrireVo", null));
        // The preview engine still shows its own selection, unaffected by the wallpaper's
        // fallback.
        WallpaperStart.show(preview, "spinner");
    }

    @Test
    public void tapLaunchesNodeTargetWhileClickable() throws Exception {
        // Registers an activity with a MAIN/LAUNCHER filter so the package manager can resolve a
        // launch for the clock node.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName clock = new ComponentName("com.example.clock", "com.example.clock.Main");
        packages.addActivityIfNotPresent(clock);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(clock, launcher);
        // Three nodes at layout x -300, 300 and 0: one opening this app, one opening a URL and one
        // starting the clock.
        install("buttons", node("app", -300, "PrireVo", "") + node("web", 300, "Browser", "http://127.0.0.1:8080/")
                + node("clock", 0, "Clock", ""));
        PreferenceUtils.putString(RuntimeEnvironment.getApplication(), "selectedPrireVo", "buttons");
        WallpaperService.Engine engine = startEngine(false);
        WallpaperStart.show(WallpaperStart.renderer(engine), "buttons");
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

        // On the 1000×1000 surface, screen x 800 maps to layout x 300, the web node; 500 maps to
        // 0, the clock node.
        tap(engine, 800);
        assertEquals("http://127.0.0.1:8080/", app.getNextStartedActivity().getDataString());
        tap(engine, 500);
        assertEquals(clock, app.getNextStartedActivity().getComponent());

        PrireVoHelper.setClickable(service, false);
        // Lets the clickable change reach the engine before tapping again.
        WallpaperStart.idle();
        tap(engine, 800);
        tap(engine, 500);
        // With clicks off, neither the web node nor the clock node starts anything.
        assertNull(app.getNextStartedActivity());
        // Screen x 200 maps to layout x -300, the app node, which still opens this app's own
        // package.
        tap(engine, 200);
        assertEquals(service.getPackageName(), app.getNextStartedActivity().getPackage());
    }

    @Test
    public void touchFiresOnDownAndSwipeMovesOffset() throws Exception {
        // The box's scaleY maps to 3 at every time but applies only while an onDown event names
        // box. The dot's x follows the scroll offset.
        install("touch", "<Geometry id=\"box\" scale=\"0.4\">"
                + "<Attribute type=\"scaleY\"><ValueSource type=\"animation\" duration=\"1000\">"
                + "<Map><Entry onSource=\"0\">3</Entry><Entry onSource=\"1000\">3</Entry></Map>"
                + "<Condition><Switch><On event=\"onDown\">box</On></Switch></Condition></ValueSource></Attribute>"
                + "</Geometry><Geometry id=\"dot\" y=\"400\" scale=\"0.05\">"
                + "<Attribute type=\"x\"><ValueSource type=\"offset\"/></Attribute></Geometry>");
        PreferenceUtils.putString(RuntimeEnvironment.getApplication(), "selectedPrireVo", "touch");
        WallpaperService.Engine engine = startEngine(false);
        PrireVoHolder holder = WallpaperStart.show(WallpaperStart.renderer(engine), "touch");
        ValueTransformer<?, ?> scaleY = transformer(holder, AttributeType.SCALE_Y);
        ValueTransformer<?, ?> x = transformer(holder, AttributeType.X);

        // mWindowFlags is a hidden Engine field, read by reflection to confirm FLAG_NOT_TOUCHABLE
        // is clear so touch events reach the engine.
        int flags = ReflectionHelpers.getField(engine, "mWindowFlags");
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // Before any touch the condition is unmet, so scaleY keeps its default of 1.
        assertEquals(1f, (Float) scaleY.getAttribute().getOutput(), 0);

        touch(engine, MotionEvent.ACTION_DOWN, 500);
        // Polled because the event is applied by the renderer's frame loop, not during
        // onTouchEvent.
        await(() -> (Float) scaleY.getAttribute().getOutput() == 3f);

        // The offset starts at 0.5 and follows a drag against its direction; x is in layout units
        // (1000 to the layout's height).
        touch(engine, MotionEvent.ACTION_MOVE, 100);
        await(() -> (Float) x.getAttribute().getOutput() > 0.8f / 1000);
        touch(engine, MotionEvent.ACTION_MOVE, 900);
        await(() -> (Float) x.getAttribute().getOutput() < 0.2f / 1000);
        // Ends the gesture; nothing is asserted after it.
        touch(engine, MotionEvent.ACTION_UP, 900);
    }

    @Test
    public void weatherAnswerReloadsMatchingVariant() throws Exception {
        // Starts the backend so the weather request made later gets an answer.
        Backend.start(RuntimeEnvironment.getApplication());
        // The flake node at layout x 300 exists only in the snow variant of the layout.
        install("weather", SPINNER + "<Filter config=\"snow\"><Geometry id=\"flake\" x=\"300\" scale=\"0.1\"/></Filter>");
        PreferenceUtils.putString(RuntimeEnvironment.getApplication(), "selectedPrireVo", "weather");
        WallpaperService.Engine engine = startEngine(false);
        PrireVoRenderer renderer = WallpaperStart.renderer(engine);
        PrireVoHolder holder = WallpaperStart.show(renderer, "weather");
        // Picks use layout x / 1000, so 0.3 is where the flake would be; without snow nothing is
        // there.
        assertNull(pick(holder, 0.3f));

        // Far north the server stand-in answers snow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location north = new Location(LocationManager.PASSIVE_PROVIDER);
        north.setLatitude(70);
        north.setLongitude(20);
        // Gives the passive provider a last known fix at 70 N, 20 E for the weather lookup.
        shadowOf((LocationManager) service.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, north);
        // A refresh of this or an earlier test (no location) may still be in flight; the weather
        // state is static.
        ReflectionHelpers.setStaticField(WeatherManager.class, "loading", false);
        // Clears the held weather so the next visibility change asks for it anew.
        WeatherManager.resetWeather(service);
        engine.onVisibilityChanged(false);
        // Becoming visible again makes the engine refresh the weather and reload the matching
        // variant.
        engine.onVisibilityChanged(true);

        await(() -> {
            // Frames are drawn here so the reloaded variant gets applied to the holder.
            renderer.onDrawFrame(null);
            return "flake".equals(pick(holder, 0.3f));
        });
    }

    @Test
    public void weatherKeepsTheChosenUnitThroughAChangeInFlightAndAColdStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Backend.start(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location north = new Location(LocationManager.PASSIVE_PROVIDER);
        north.setLatitude(70);
        north.setLongitude(20);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, north);
        ReflectionHelpers.setStaticField(WeatherManager.class, "loading", false);
        PrireVoHelper.setTemperatureUnit(app, TemperatureUnit.CELSIUS);
        // Starts a refresh while the unit is still Celsius.
        WeatherManager.getWeather(app);

        // The unit changes while the refresh is in flight; far north it is -12 °C, 10.4 °F.
        PrireVoHelper.setTemperatureUnit(app, TemperatureUnit.FAHRENHEIT);
        // Waits on the static loading flag, which the refresh clears when it finishes.
        await(() -> !(Boolean) ReflectionHelpers.getStaticField(WeatherManager.class, "loading"));
        // -12 °C × 9 / 5 + 32 = 10.4 °F, so the answer follows the unit set during the refresh.
        assertEquals(10.4f, WeatherManager.getWeather(app).value, 0.01f);
        // A cold start reads the saved reading back unchanged.
        ReflectionHelpers.setStaticField(WeatherManager.class, "cachedWeather", null);
        assertEquals(10.4f, WeatherManager.getWeather(app).value, 0.01f);
        // Clears the static weather so later tests do not see this reading.
        WeatherManager.resetWeather(app);
    }

    @Test
    public void layoutTextureDownloadsFromItsUrlIntoTheBatch() throws Exception {
        Backend.start(RuntimeEnvironment.getApplication());
        // A texture is named by its full content URL rather than a file in the package.
        String url = RuntimeEnvironment.getApplication().getString(R.string.content_host) + "5f0c00000000000000000001/icon.png";
        installBatches("picture", "<SpriteBatch texture=\"" + url + "\"><Geometry id=\"pic\" scale=\"0.5\"/></SpriteBatch>");
        PreferenceUtils.putString(RuntimeEnvironment.getApplication(), "selectedPrireVo", "picture");
        PrireVoRenderer renderer = start(false);
        TextureAttribute texture = ((TexturedGeometry<?>) batch(WallpaperStart.show(renderer, "picture"))).getTexture(AttributeType.TEXTURE);

        await(() -> {
            renderer.onDrawFrame(null);
            return texture.getOutput() != null;
        });
        // The downloaded image's width, read once the texture has loaded on a drawn frame.
        assertEquals(256, texture.getOutput().width);
        // The download is stored in the package's source dir under the URL with every slash
        // removed.
        assertTrue(new File(AssetUnpacker.getSourceDir(service, "picture"), url.replace("/", "")).exists());
    }

    @Test
    public void jsonSourceFeedsTextFromItsUrl() throws Exception {
        Backend.start(RuntimeEnvironment.getApplication());
        // Far north the server stand-in's weather answer is snow, id 600.
        String url = RuntimeEnvironment.getApplication().getString(R.string.weather_url) + "?lat=70";
        // The text's value comes from the JSON answer at keyPath weather, first element, id, with
        // 0 as the default. The font sheet has glyphs for 0 and 6, enough for both the default and
        // the answer 600.
        installBatches("code", "<QuadBatch><Text id=\"code\" fontSheet=\"font.xml\" value=\"0\"><Attribute type=\"value\">"
                + "<ValueSource type=\"animation\" duration=\"1000\"><Map><Entry onSource=\"0\"><JSON path=\"" + url
                + "\" keyPath=\"weather|[0]|id\" default=\"0\"/></Entry></Map></ValueSource></Attribute></Text></QuadBatch>",
                "font.xml", "<Font spacing=\"0\"><Char char=\"0\" x=\"0\" y=\"0\" width=\"1\" height=\"2\"></Char>"
                        + "<Char char=\"6\" x=\"0.5\" y=\"0\" width=\"1\" height=\"2\"></Char></Font>");
        PreferenceUtils.putString(RuntimeEnvironment.getApplication(), "selectedPrireVo", "code");
        ValueTransformer<?, ?> value = transformer(WallpaperStart.show(start(false), "code"), AttributeType.VALUE);

        // Moves the main looper 200 ms so the animation's frame loop begins.
        advance();
        await(() -> "600".equals(value.getAttribute().getOutput()));
    }

    @Test
    public void hidingStopsAndShowingRestartsAnimation() throws Exception {
        install("spinner", SPINNER);
        PreferenceUtils.putString(RuntimeEnvironment.getApplication(), "selectedPrireVo", "spinner");
        WallpaperService.Engine engine = startEngine(false);
        PrireVoHolder holder = WallpaperStart.show(WallpaperStart.renderer(engine), "spinner");
        ValueTransformer<?, ?> rotation = transformer(holder, AttributeType.ROTATION);
        advance();
        await(() -> (Float) rotation.getAttribute().getOutput() > 0f);

        engine.onVisibilityChanged(false);
        // Gives a frame already in progress time to finish before the stopped value is sampled.
        Thread.sleep(50);
        float stopped = (Float) rotation.getAttribute().getOutput();
        advance();
        Thread.sleep(100);
        // Exact equality: no frame advanced the rotation while the engine was hidden, even with
        // the looper moved.
        assertEquals(stopped, (Float) rotation.getAttribute().getOutput(), 0);

        engine.onVisibilityChanged(true);
        advance();
        // Becoming visible restarts the animation, so the rotation moves off the stopped value.
        await(() -> (Float) rotation.getAttribute().getOutput() != stopped);
    }

    @Test
    public void failedSelectionIsDestroyedAndCurrentFaceStays() throws Exception {
        PrireVoRenderer renderer = start(false);
        PrireVoHolder current = WallpaperStart.show(renderer, "default");
        install("broken", "<Unknown/>");
        PrireVoHelper.selectPrireVo(service, "broken", "Broken", false);
        WallpaperStart.idle();
        // The renderer keeps the selection it is still loading in pendingPrireVo, read by
        // reflection.
        PrireVoHolder broken = ReflectionHelpers.getField(renderer, "pendingPrireVo");

        await(() -> {
            renderer.onDrawFrame(null);
            return broken.isLoadFailed();
        });
        // One more frame after the failure lets the renderer discard the failed holder.
        renderer.onDrawFrame(null);

        assertTrue(broken.isDestroyed());
        assertNull(ReflectionHelpers.getField(renderer, "pendingPrireVo"));
        // The holder shown before the failed selection is still the current one.
        assertSame(current, WallpaperStart.current(renderer));
    }

    @Test
    public void holderWithoutLayoutIgnoresTapAndHasNothingToApply() throws Exception {
        // Right after start, the pending holder has no layout loaded yet.
        PrireVoHolder loading = ReflectionHelpers.getField(start(false), "pendingPrireVo");

        loading.onClick(new TapEvent(500, 500, loading.getViewport()));
        // With no layout loaded there is nothing to apply, and the tap above must not throw.
        assertFalse(loading.applyPendingLayout());
    }

    private PrireVoRenderer start(boolean preview) throws Exception {
        return WallpaperStart.renderer(startEngine(preview));
    }

    /** The service (started once), a new engine on it, and the GL thread's surface calls. */
    private WallpaperService.Engine startEngine(boolean preview) throws Exception {
        if (service == null) {
            service = WallpaperStart.startService();
        }
        WallpaperService.Engine engine = WallpaperStart.createEngine(service, preview);
        PrireVoRenderer renderer = WallpaperStart.renderer(engine);
        renderers.add(renderer);
        // A 1000×1000 surface matches the 1000×1000 layouts, so screen pixels map to layout units
        // by subtracting the centre, 500.
        WallpaperStart.surface(renderer, 1000, 1000);
        return engine;
    }

    /** Installs a package with one batch of the given nodes. */
    private void install(String id, String nodes) throws IOException {
        installBatches(id, "<QuadBatch>" + nodes + "</QuadBatch>");
    }

    /**
     * Writes a package with the given batches and further source files (name, text) where a
     * download unpacks it.
     */
    private void installBatches(String id, String batches, String... files) throws IOException {
        File sources = folder.newFolder();
        // The manifest names layout.xml, a 1000×1000 layout that wraps the given batches.
        Files.write(new File(sources, "manifest.xml").toPath(), ("<Manifest version=\"1\" minEngineVersion=\"1\">"
                + "<PrireVo><Value>layout.xml</Value></PrireVo></Manifest>").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(sources, "layout.xml").toPath(), ("<PrireVo width=\"1000\" height=\"1000\">"
                + batches + "</PrireVo>").getBytes(StandardCharsets.UTF_8));
        // Extra files come in name/text pairs; an odd count reads past the array's end and throws.
        for (int i = 0; i < files.length; i += 2) {
            Files.write(new File(sources, files[i]).toPath(), files[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        // Packs the sources into the package's source dir, where the engine would find a
        // downloaded package.
        PackageWriter.writeDir(sources, AssetUnpacker.getSourceDir(RuntimeEnvironment.getApplication(), id));
    }

    private static String node(String id, int x, String launch, String param) {
        // Builds a small node that launches its target, with an optional parameter, when tapped.
        return "<Geometry id=\"" + id + "\" x=\"" + x + "\" scale=\"0.2\" launchOnClick=\"" + launch
                + "\" launchOnClickParam=\"" + param + "\"/>";
    }

    private static void tap(WallpaperService.Engine engine, int x) {
        // The system's tap command at y 500, the vertical centre of the surface.
        engine.onCommand("android.wallpaper.tap", x, 500, 0, null, false);
    }

    private static void touch(WallpaperService.Engine engine, int action, int x) {
        // A single-pointer event at y 500, timestamped with the current uptime.
        engine.onTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 500, 0));
    }

    private static Object batch(PrireVoHolder holder) {
        // The first overlay of the layout's owner, the layout's first batch, read by reflection.
        return ((List<?>) ReflectionHelpers.getField(WallpaperStart.layout(holder).getOwner(), "overlays")).get(0);
    }

    private static String pick(PrireVoHolder holder, float x) {
        // Hit tests at layout x / 1000 and y 0; returns null when no node is under the point.
        var node = WallpaperStart.layout(holder).getOwner().pickNode(new Vector2f(x, 0f));
        return node == null ? null : node.getName();
    }

    private static ValueTransformer<?, ?> transformer(PrireVoHolder holder, AttributeType type) {
        for (ValueTransformer<?, ?> transformer : WallpaperStart.layout(holder).getTransformers()) {
            if (transformer.getAttribute().type == type) {
                return transformer;
            }
        }
        // Fails the test when the layout has no transformer for that attribute.
        throw new AssertionError("no transformer of " + type);
    }

    private static void advance() {
        // Moves the main looper 200 ms, running every task due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Lets the frame loops run, a device frame (16 ms) at a time, until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives the condition ten seconds of real time before failing.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            // The real sleep lets threads off the main looper make progress between looper steps.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }
}
