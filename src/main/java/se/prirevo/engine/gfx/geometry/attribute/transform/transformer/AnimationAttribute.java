/*
 * Drives an attribute from elapsed time rather than from a sensor or date sample. onStart records
 * an uptime start point, and, when a time scale is set, derives the loop period from the value
 * map's arc length. Each frame, applyValue splits the elapsed time into whole loops and a
 * remainder, and evaluates the map with either the fraction or the remainder. After the allowed
 * repeats it clamps to the end of the path and asks the base class to stop. Start and finish
 * events are posted to the main thread through the EventSink, which must be set before an event
 * fires.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.transformer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import se.prirevo.engine.gfx.geometry.attribute.Attribute;
import se.prirevo.engine.gfx.geometry.attribute.transform.Mode;
import se.prirevo.engine.gfx.geometry.attribute.transform.ValueType;
import se.prirevo.engine.gfx.geometry.attribute.transform.condition.EventHandler;
import se.prirevo.engine.gfx.geometry.attribute.transform.condition.EventSink;
import se.prirevo.engine.gfx.geometry.attribute.transform.condition.SwitchEventType;
import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.SampleStore;
import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.ValueSourceRequest;

/**
 * A attribute that gets its modification data from a ValueSource.
 */
public class AnimationAttribute<T> extends ValueTransformer<Double, T> implements EventHandler {
    /**
     * -1 means repeat forever, because the stop test in applyValue is skipped for -1.
     */
    private final int repeatCount;
    /**
     * Set from SystemClock.uptimeMillis in onStart, and subtracted from the "animation" sample in
     * applyValue.
     */
    private double startTime;
    private double period = 0;
    private double timeScale = 0;

    private EventSink eventSink;
    private String eventData;

    public AnimationAttribute(Attribute attribute,
                              ValueSourceRequest valueSource,
                              Mode mode,
                              ValueType valueType,
                              Integer repeatCount,
                              boolean absolute,
                              Integer index,
                              String eventData) {

        super(
		attribute,
		valueSource,
		mode,
		valueType,
		absolute,
		null,
		index
	);

        this.eventData = eventData;
        // A null repeat count becomes -1, which means no limit.
        this.repeatCount = (repeatCount == null) ? -1 : repeatCount;
    }

    /**
     * The period is the arc length divided by the time scale, so an arc length of 2 with a time
     * scale of 0.002 gives a period of 1000.
     */
    private void updatePeriod() {
        double arcLength = valueMap.arcLength();

        if (arcLength == 0d) {
            period = 0.001f; // if no path is set set a minimum value for ValueAnimation
        } else {
            period = arcLength / timeScale;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // With a zero time scale the period keeps whatever setPeriod stored.
        if (timeScale != 0) {
            updatePeriod();
        }

        if (!TextUtils.isEmpty(eventData)) {
            handle(SwitchEventType.ON_ANIMATION_STARTED, eventData);
        }

        // The start time is taken after the start event is posted.
        startTime = SystemClock.uptimeMillis();
    }

    /**
     * onStart overrides this value when a non-zero time scale is set.
     */
    public void setPeriod(long period) {
        this.period = period;
    }

    public void setTimeScale(float timeScale) {
        this.timeScale = timeScale;
    }

    @Override
    public void handle(final SwitchEventType type, final Object data) {
        // Posting to the main looper makes eventSink.onEvent run on the main thread, whatever
        // thread the call came from.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                eventSink.onEvent(type, data);
            }
        });
    }

    public void setEventSink(EventSink eventSink) {
        this.eventSink = eventSink;
    }

    @Override
    protected void applyValue(SampleStore values) {
        double time = values.findValue("animation", index);
        double timeFromStart = time - startTime;
        // E.g. period 1000 and 2500 elapsed give 2 whole iterations, actualTime 500 and
        // loopFraction 0.5.
        double loopIterations = timeFromStart / period;
        double nofIterations = (int) loopIterations;
        double actualTime = timeFromStart - nofIterations * period;
        double loopFraction = loopIterations - nofIterations;

        // With repeatCount 2, the stop comes once three whole periods have passed. requestStop
        // only sets a flag that the next updateFrom handles before applyValue runs again, so the
        // finished event posts once per run.
        if (repeatCount != -1 && nofIterations > repeatCount) {
            requestStop();
            // This clamps the last frame to the end of the path, so a late frame does not wrap
            // back to the start.
            actualTime = period;
            loopFraction = 1f;
            if (!TextUtils.isEmpty(eventData)) {
                handle(SwitchEventType.ON_ANIMATION_FINISHED, eventData);
            }
        }

        // Absolute maps take the 0 to 1 fraction of the loop; other maps take the time elapsed
        // within the current loop.
        if (absolute) {
            attribute.apply(valueMap.evaluate(loopFraction), mode);
        } else {
            attribute.apply(valueMap.evaluate(actualTime), mode);
        }
    }
}
