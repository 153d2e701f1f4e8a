/*
 * Exercises the transform pipeline end to end under Robolectric. Value sources feed
 * ValueTransformer and AnimationAttribute instances through interpolated maps into FloatAttribute
 * outputs, and condition trees that listen to a shared SwitchEventManager gate them. Each test
 * builds its transformers and conditions and registers the condition filters with the manager,
 * then attaches the transformers to the TransformManager and starts its frame loop. Events enter
 * through fire or handle, and the sink added in setUp records every dispatched event. Frames run
 * through the paused main looper, so the helpers at the end advance or drain that looper while
 * polling attribute outputs.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import se.prirevo.engine.RenderTarget;
import se.prirevo.engine.gfx.geometry.attribute.AttributeType;
import se.prirevo.engine.gfx.geometry.attribute.FloatAttribute;
import se.prirevo.engine.gfx.geometry.attribute.transform.condition.EventCondition;
import se.prirevo.engine.gfx.geometry.attribute.transform.condition.EventSink;
import se.prirevo.engine.gfx.geometry.attribute.transform.condition.MainCondition;
import se.prirevo.engine.gfx.geometry.attribute.transform.condition.StateCondition;
import se.prirevo.engine.gfx.geometry.attribute.transform.condition.StateMachine;
import se.prirevo.engine.gfx.geometry.attribute.transform.condition.SwitchCondition;
import se.prirevo.engine.gfx.geometry.attribute.transform.condition.SwitchEventType;
import se.prirevo.engine.gfx.geometry.attribute.transform.condition.ValueCondition;
import se.prirevo.engine.gfx.geometry.attribute.transform.map.InterpolatedValueMap;
import se.prirevo.engine.gfx.geometry.attribute.transform.map.ScaledDoubleMap;
import se.prirevo.engine.gfx.geometry.attribute.transform.map.node.ConstantNode;
import se.prirevo.engine.gfx.geometry.attribute.transform.map.node.IdentityNode;
import se.prirevo.engine.gfx.geometry.attribute.transform.map.node.JsonSourceNode;
import se.prirevo.engine.gfx.geometry.attribute.transform.transformer.AnimationAttribute;
import se.prirevo.engine.gfx.geometry.attribute.transform.transformer.InterpolationType;
import se.prirevo.engine.gfx.geometry.attribute.transform.transformer.ValueTransformer;
import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.SampleStore;
import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.ValueSourceManager;
import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.ValueSourceRequest;
import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.custom.TimeRounding;
import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.custom.ranged.RandomSource;
import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.custom.ranged.RangeSource;

/**
 * Value sources, maps, animations, conditions and state groups, wired as the holder wires a loaded
 * layout: a SwitchEventManager for events and a TransformManager whose frame loop samples the
 * sources and applies the transformers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ValueFlowTest {
    /**
     * Every event the manager dispatches, in dispatch order, formatted as the event label, a colon
     * and the value; string concatenation turns a null value into "null", as in
     * "onSwipeLeft:null".
     */
    private final List<String> events = new ArrayList<>();
    private SwitchEventManager scene;
    private TransformManager transforms;
    /**
     * Shared between the TransformManager and any ValueSourceManager a test creates, so the
     * custom-source tests can read normalized values back from it.
     */
    private final SampleStore store = new SampleStore();

    @Before
    public void setUp() {
        scene = new SwitchEventManager(RuntimeEnvironment.getApplication());
        // This recording sink is added before any test adds its own sinks, so in
        // stateGroupCyclesItsStates each touch is recorded ahead of the state changes the group
        // reports for it.
        scene.addSink(new EventSink() {
            @Override
            public void onEvent(SwitchEventType type, Object value) {
                events.add(type.label + ":" + value);
            }
        });
        // The render target is a stub that hands out generation 0 every time and ignores render
        // calls, so tests observe only attribute outputs.
        transforms = new TransformManager(RuntimeEnvironment.getApplication(), new RenderTarget() {
            @Override
            public int nextGeneration() {
                return 0;
            }

            @Override
            public void updateRenderMode(int generation, boolean render) {
            }

            @Override
            public void requestRender() {
            }
        }, store);
        transforms.setUpdateListener(new UpdateListener() {
            @Override
            public void onUpdate() {
            }
        });
    }

    @After
    public void tearDown() {
        // Runs after every test, including those that never attached or started a transformer.
        transforms.dispose();
    }

    @Test
    public void transformerMapsSourceThroughInterpolatedMap() {
        FloatAttribute rotation = new FloatAttribute(AttributeType.ROTATION, 0f);
        ValueTransformer<Double, Float> transformer = new ValueTransformer<>(rotation,
                new ValueSourceRequest("offset", null, null), Mode.SET, ValueType.ABSOLUTE, false, null, null);
        // Two-point linear map, source 0 to 0 and source 1 to 200, so the output is 200 times the
        // source value.
        transformer.setValueMap(map(0, 0.0, 1, 200.0));
        attachWhileVisible(transformer);

        // The switch built in attachWhileVisible is bound to turn on at this event, which lets the
        // transformer begin applying its map.
        scene.fire(SwitchEventType.ON_PRIREVO_VISIBLE);

        // The offset source starts in the middle, 0.5, halfway between 0 and 200.
        awaitValue(rotation, 100f);
    }

    @Test
    public void animationRunsToItsEndAndFiresEvents() {
        FloatAttribute rotation = new FloatAttribute(AttributeType.ROTATION, 0f);
        AnimationAttribute<Float> animation = new AnimationAttribute<>(rotation,
                new ValueSourceRequest("animation", null, null), Mode.SET, ValueType.ABSOLUTE, 0, false, null, "spin");
        // A period of 1000 ms over a map spanning 0 to 1000 gives rotation = elapsed × 0.36: 500
        // ms gives 180, and 1100 ms, past the end, is expected to hold at 360.
        animation.setPeriod(1000);
        animation.setValueMap(map(0, 0.0, 1000, 360.0));
        animation.setEventSink(scene);
        attachWhileVisible(animation);

        scene.fire(SwitchEventType.ON_PRIREVO_VISIBLE);
        awaitValue(rotation, 0f);
        advance(500);
        awaitValue(rotation, 180f);
        advance(600);
        awaitValue(rotation, 360f);
        // The finished and started events carry the name passed last to the AnimationAttribute
        // constructor, here "spin".
        await(() -> events.contains("onAnimationFinished:spin"));

        assertTrue(events.contains("onAnimationStarted:spin"));
        // Once finished, the value stays at the end of the path.
        advance(500);
        // idleFrames instead of awaitValue, so the assertion checks the value after more frames
        // have run rather than waiting for it to arrive.
        idleFrames();
        assertEquals(360f, rotation.getOutput(), 0.01f);
    }

    @Test
    public void conditionTreeStartsAndStopsTransformerOnTouch() {
        FloatAttribute value = new FloatAttribute(AttributeType.VALUE, 0f);
        ValueTransformer<Double, Float> transformer = new ValueTransformer<>(value,
                new ValueSourceRequest("animation", null, null), Mode.SET, ValueType.ABSOLUTE, false, null, null);
        // A single entry at source 0 whose child is an IdentityNode, so the output is expected to
        // equal the animation source's reading, which the test compares against uptimeMillis.
        ScaledDoubleMap entry = new ScaledDoubleMap(0);
        entry.getChildren().add(new IdentityNode());
        InterpolatedValueMap identity = new InterpolatedValueMap(InterpolationType.fromValue(null), null);
        identity.addNode(entry);
        transformer.setValueMap(identity);

        // <Condition><Switch><On event="onDown">box</On><Off event="onUp">box</Off></Switch></Condition>
        EventCondition on = new ValueCondition(SwitchEventType.ON_TOUCH_DOWN, new String[]{"box"});
        EventCondition off = new ValueCondition(SwitchEventType.ON_TOUCH_UP, new String[]{"box"});
        // The conditions are registered as filters so the manager passes them handled events; the
        // switch is then bound to their activate and deactivate sides.
        scene.addFilter(on);
        scene.addFilter(off);
        SwitchCondition touching = new SwitchCondition();
        touching.bindActivate(on);
        touching.bindDeactivate(off);
        MainCondition root = new MainCondition();
        root.addChild(touching);
        transformer.setCondition(root);
        attach(transformer);

        // "sky" is not in the condition's id list {"box"}, so the switch stays off and the output
        // keeps its initial 0.
        scene.handle(SwitchEventType.ON_TOUCH_DOWN, "sky");
        idleFrames();
        assertEquals(0f, value.getOutput(), 0f);

        // Read just before the matching touch, so the expected output is the uptime at which the
        // transformer starts; after advance(100) it should read start + 100.
        long start = android.os.SystemClock.uptimeMillis();
        scene.handle(SwitchEventType.ON_TOUCH_DOWN, "box");
        awaitValue(value, start);
        advance(100);
        awaitValue(value, start + 100);

        // Once the touch-up turns the switch off the output freezes: after a further 100 ms it
        // still reads start + 100, within 0.5.
        scene.handle(SwitchEventType.ON_TOUCH_UP, "box");
        idleFrames();
        advance(100);
        idleFrames();
        assertEquals(start + 100, value.getOutput(), 0.5f);
    }

    @Test
    public void stateGroupCyclesItsStates() {
        // <StateGroup cycleOn="onDown" ids="box"><State resId="a"/><State resId="b"/>
        // <State resId="c" activateOn="onSwipeLeft"/></StateGroup>
        StateMachine group = new StateMachine(SwitchEventType.ON_TOUCH_DOWN, new String[]{"box"}, null, null);
        group.addState(new StateCondition("a", null, null));
        group.addState(new StateCondition("b", null, null));
        group.addState(new StateCondition("c", SwitchEventType.ON_SWIPE_LEFT, new String[0]));
        group.setListener(scene);
        scene.addSink(group);

        // ON_PRIREVO_SET puts the group in its first state, a, as the expected trace shows; the
        // events this produces are cleared so the list starts at the first touch.
        scene.fire(SwitchEventType.ON_PRIREVO_SET);
        events.clear();
        // Three touches walk a to b to c and wrap back to a, each preceded in the list by the
        // touch itself; the swipe then jumps from a straight to c.
        scene.handle(SwitchEventType.ON_TOUCH_DOWN, "box");
        scene.handle(SwitchEventType.ON_TOUCH_DOWN, "box");
        scene.handle(SwitchEventType.ON_TOUCH_DOWN, "box");
        scene.fire(SwitchEventType.ON_SWIPE_LEFT);

        assertEquals(List.of(
                "onDown:box", "onStateDeactivated:a", "onStateActivated:b",
                "onDown:box", "onStateDeactivated:b", "onStateActivated:c",
                "onDown:box", "onStateDeactivated:c", "onStateActivated:a",
                "onSwipeLeft:null", "onStateDeactivated:a", "onStateActivated:c"), events);
    }

    @Test
    public void customSourceStepsOnItsInterval() throws InterruptedException {
        ValueSourceManager sources = new ValueSourceManager(RuntimeEnvironment.getApplication(), store);
        // A range of 0 to 10, stepping by 1 once per 1000 ms of duration rounding.
        sources.register(RangeSource.create("rangeInt", "counter", 0, 10, TimeRounding.create("duration", 1000), 1f, null));
        sources.bindSource(new ValueSourceRequest("custom", "counter", null), false);
        sources.start();

        // The first sample already reads 1, and a second one inside the same 1000 ms interval
        // reads the same value.
        assertEquals(1.0, sources.sample().findValue("counter", 0), 0);
        assertEquals(1.0, sources.sample().findValue("counter", 0), 0);
        // Sleeping 1100 ms crosses one interval, so the next sample steps to 2.
        Thread.sleep(1100);
        assertEquals(2.0, sources.sample().findValue("counter", 0), 0);
        // Normalized as (2 - 0) / (10 - 0) = 0.2, read from the store the manager was built with.
        assertEquals(0.2, store.getNormalizedValue("counter", 0), 1e-6);
    }

    @Test
    public void customSourcesDrawNewValuesOnAModifierAndInANarrowRange() throws InterruptedException {
        ValueSourceManager sources = new ValueSourceManager(RuntimeEnvironment.getApplication(), store);
        // An interval of 100000 ms keeps time from stepping the counter during the test, so the
        // step checked later must come from the modifier.
        RangeSource counter = RangeSource.create("rangeInt", "counter", 0, 10, TimeRounding.create("duration", 100000), 1f, null);
        // Binds a "newValue" modifier for onDown on id "box" before the source is registered with
        // the manager.
        counter.handleModifyEvent("onDown", "box", "newValue", null);
        sources.register(counter);
        // A range of 3 to 3.2 with interval 0 asks for a fresh value on every sample, yet 3 is the
        // only integer in it.
        sources.register(RandomSource.create("randomIntAlwaysNew", "dice", TimeRounding.create("duration", 0), 3f, 3.2f, null));
        sources.bindSource(new ValueSourceRequest("custom", "counter", null), false);
        sources.bindSource(new ValueSourceRequest("custom", "dice", null), false);
        sources.start();
        // values is read again after the background draw, so the test relies on sample() updating
        // this same store object.
        SampleStore values = sources.sample();
        assertEquals(1.0, values.findValue("counter", 0), 0);
        assertEquals(3.0, values.findValue("dice", 0), 0);

        // A "newValue" modifier steps the source at once; the only integer of 3..3.2 is drawn again.
        counter.onEvent(SwitchEventType.ON_TOUCH_DOWN, "box");
        Thread.sleep(5);
        // Sampling runs on a daemon thread joined for at most 5 s, so a draw that cannot find a
        // different integer fails the assertion below instead of hanging the run.
        Thread draw = new Thread(sources::sample);
        draw.setDaemon(true);
        draw.start();
        draw.join(5000);
        assertFalse(draw.isAlive());
        assertEquals(2.0, values.findValue("counter", 0), 0);
        assertEquals(3.0, values.findValue("dice", 0), 0);
    }

    @Test
    public void jsonSourceDecodesCharactersAcrossReadsAndFallsBackOnAPlainKeyInAnArray() throws Exception {
        // {"name":" takes 9 bytes, so the two bytes of the last letter sit either side of byte 4096.
        String name = "a".repeat(4086) + "\u00e9";
        byte[] json = ("{\"name\":\"" + name + "\",\"items\":[{\"id\":1}]}").getBytes(StandardCharsets.UTF_8);
        File dir = Files.createTempDirectory("json").toFile();
        Files.write(new File(dir, "data.json").toPath(), json);
        // Loopback server on port 0, so the system picks a free port, read back through getAddress
        // to build the URL; it serves the same bytes as the file.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, json.length);
            exchange.getResponseBody().write(json);
            exchange.close();
        });
        server.start();
        // Runs AsyncTask work inline on the calling thread, so each load has finished by the time
        // loadJson idles the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            assertEquals(name, loadJson(dir, "data.json", "name"));
            assertEquals(name, loadJson(dir, "http://127.0.0.1:" + server.getAddress().getPort() + "/data.json", "name"));
            // "items" holds an array, so the plain key "id" does not resolve and the node returns
            // its default "none".
            assertEquals("none", loadJson(dir, "data.json", "items", "id"));
        } finally {
            server.stop(0);
        }
    }

    private static String loadJson(File dir, String source, String... path) {
        // The fourth argument is the default that evaluate returns when the path does not resolve.
        JsonSourceNode node = new JsonSourceNode(dir.getPath(), source, path, "none", null);
        // Starts the load; idling the main looper then delivers its result before evaluate reads
        // it.
        node.dispatchInput(null);
        shadowOf(Looper.getMainLooper()).idle();
        return node.evaluate(0);
    }

    /**
     * Linear two-point map: source p0 gives v0, source p1 gives v1, and sources in between are
     * interpolated.
     */
    private static InterpolatedValueMap map(double p0, double v0, double p1, double v1) {
        InterpolatedValueMap map = new InterpolatedValueMap(InterpolationType.LINEAR, null);
        ScaledDoubleMap first = new ScaledDoubleMap(p0);
        first.getChildren().add(new ConstantNode(v0));
        ScaledDoubleMap second = new ScaledDoubleMap(p1);
        second.getChildren().add(new ConstantNode(v1));
        map.addNode(first);
        map.addNode(second);
        return map;
    }

    /** The loader's default condition: run between onPrireVoVisible and onPrireVoHidden. */
    private void attachWhileVisible(ValueTransformer transformer) {
        // Both filters are registered with the manager so fired events reach them; the switch
        // turns on at visible and off at hidden.
        EventCondition visible = new EventCondition<>(SwitchEventType.ON_PRIREVO_VISIBLE, null);
        EventCondition hidden = new EventCondition<>(SwitchEventType.ON_PRIREVO_HIDDEN, null);
        scene.addFilter(visible);
        scene.addFilter(hidden);
        SwitchCondition shown = new SwitchCondition();
        shown.bindActivate(visible);
        shown.bindDeactivate(hidden);
        MainCondition root = new MainCondition();
        root.addChild(shown);
        transformer.setCondition(root);
        attach(transformer);
    }

    private void attach(ValueTransformer transformer) {
        // Attach first, then loadTexture(null), then start the frame loop; each test attaches a
        // single transformer, so start runs once per test.
        transforms.attach(transformer);
        transformer.loadTexture(null);
        transforms.start();
    }

    private static void advance(long millis) {
        // Moves the paused main looper's clock forward and runs every task due in that span; this
        // is how tests let animation time pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void idleFrames() {
        try {
            // A real 100 ms sleep, which does not move the looper clock, gives anything posted
            // from other threads time to arrive before the looper is drained.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void awaitValue(FloatAttribute attribute, float expected) {
        // Polls until an output exists and lies within 0.5 of the expected value; the assertion
        // repeats the check so that a timeout fails with the actual output.
        await(() -> attribute.getOutput() != null && Math.abs(attribute.getOutput() - expected) < 0.5f);
        assertEquals(expected, attribute.getOutput(), 0.5f);
    }

    private static void await(BooleanSupplier condition) {
        // 5 s of wall time; on timeout the loop just ends and the caller's own assertion decides
        // the result.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Drains the main looper between checks so posted frames and callbacks run.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
