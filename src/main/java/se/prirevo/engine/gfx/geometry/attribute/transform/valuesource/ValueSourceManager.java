/*
 * Sources are found or built per request key and kept in one of two ordered active sets, which
 * decide what start, stop and sample reach. A source bound while started is resumed at once; one
 * bound while stopped waits for start. The public methods that touch shared state are synchronized
 * on the manager, and Java locks are reentrant, so a custom source can call obtain back from
 * inside its own binding.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.valuesource;

import android.content.Context;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import se.prirevo.engine.TouchEvent;
import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.custom.CustomValueSource;

/**
 * Routes each requested name to its value source, keeps the sources that have bindings running
 * while started, and samples them into the store once per frame: built-in sources first, then
 * custom ones, which may read the built-in samples. It also publishes the "animation" time sample
 * while an animation is bound.
 */
public class ValueSourceManager implements ValueSourceRegistry {
    private final Context context;
    private final SampleStore store;
    /**
     * Built-in sources by request key, created on first request and kept until reset, so a
     * released source is reused when bound again.
     */
    private final Map<String, ValueSource> sources = new HashMap<>();
    /**
     * Registered custom sources by descriptor name; reset leaves these in place.
     */
    private final Map<String, CustomValueSource> customSources = new HashMap<>();
    /**
     * Ordered sets, so each source is updated once per frame, in the order it was first bound.
     */
    private final Set<ValueSource> active = new LinkedHashSet<>();
    private final Set<ValueSource> activeCustom = new LinkedHashSet<>();
    private OffsetValueSource offset;
    /**
     * How many animation bindings are held; the time sample is published while this is above zero.
     */
    private int animations = 0;
    private boolean started = false;

    public ValueSourceManager(Context context, SampleStore store) {
        this.context = context;
        this.store = store;
    }

    public synchronized SampleStore sample() {
        if (animations > 0) {
            long now = SystemClock.uptimeMillis();
            // The raw and normalized values are both the uptime in milliseconds.
            store.addSample("animation", now, now);
        }
        for (ValueSource source : active) source.update(store);
        for (ValueSource source : activeCustom) source.update(store);
        return store;
    }

    public synchronized void start() {
        started = true;
        for (ValueSource source : active) source.onResume(context);
        for (ValueSource source : activeCustom) source.onResume(context);
    }

    public synchronized void stop() {
        started = false;
        for (ValueSource source : active) source.onPause(context);
        for (ValueSource source : activeCustom) source.onPause(context);
    }

    /** Drops every binding; call after stop. */
    public synchronized void reset() {
        for (ValueSource source : activeCustom) source.onDeactivate();
        for (ValueSource source : active) source.onDeactivate();
        active.clear();
        activeCustom.clear();
        sources.clear();
        // Touch events are ignored from here until an offset source is created again.
        offset = null;
        animations = 0;
    }

    public synchronized void register(CustomValueSource source) {
        // A second source with the same name replaces the first in the map.
        customSources.put(source.getDescriptor().name, source);
        source.setSourceManager(this);
    }

    public synchronized void updateOffset(TouchEvent event) {
        if (offset != null) offset.onPointerEvent(event);
    }

    public void bindSource(ValueSourceRequest request, boolean dependency) {
        obtain(request, dependency);
    }

    public void unbindSource(ValueSourceRequest request) {
        release(request);
    }

    @Override
    public synchronized void obtain(ValueSourceRequest request, boolean dependency) {
        if ("animation".equals(request.key)) {
            animations++;
            return;
        }
        ValueSource source = find(request);
        Set<ValueSource> set = source instanceof CustomValueSource ? activeCustom : active;
        // Acquire runs for every request, even when the source is already active.
        source.acquire(request);
        // The set only accepts the source on its first binding; if the manager is stopped, start
        // resumes it later.
        if (set.add(source) && started) source.onResume(context);
        // A dependency is sampled at once, so the source reading it sees a value before the next
        // frame.
        if (dependency) source.update(store);
    }

    @Override
    public synchronized void release(ValueSourceRequest request) {
        if ("animation".equals(request.key)) {
            // Clamped at zero, so an extra release cannot leave the count negative.
            animations = Math.max(0, animations - 1);
            return;
        }
        ValueSource source = find(request);
        // Only when the source's release returns true is it deactivated, paused and taken out of
        // the active sets; it stays in the map for reuse.
        if (source.release(request)) {
            source.onDeactivate();
            source.onPause(context);
            active.remove(source);
            activeCustom.remove(source);
        }
    }

    private ValueSource find(ValueSourceRequest request) {
        // Custom requests are looked up by name and never created here.
        if ("custom".equals(request.key)) {
            ValueSource custom = customSources.get(request.name);
            if (custom == null) throw new IllegalArgumentException("No custom value source " + request.name);
            return custom;
        }
        ValueSource source = sources.get(request.key);
        if (source == null) {
            source = create(request.key);
            sources.put(request.key, source);
        }
        return source;
    }

    private ValueSource create(String key) {
        switch (key) {
            case "clockValueSource": return new ClockValueSource();
            case "dateValueSource": return new DateTimeValueSource();
            case "batteryValueSource": return new BatteryValueSource();
            case "calendarEventsToday": return new CalendarValueSource();
            case "compass": return new CompassValueSource(context);
            case "gravityValueSource": return new GravityValueSource(context);
            case "light": return new LightValueSource(context);
            case "moonPhase": return new MoonPhaseValueSource();
            // The assignment also records the source so updateOffset can forward touch events to
            // it.
            case "offset": return offset = new OffsetValueSource(0.5);
            case "sensorValueSource": return new SensorValueSource();
            case "stepsValueSource": return new StepsValueSource(context);
            default: throw new IllegalArgumentException("No value source " + key);
        }
    }
}
