/*
 * Abstract source that moves from startValue toward a target read each frame from another source,
 * either over a fixed duration or at a signed speed. onActivate resets the state and obtains that
 * source from the registry, and onDeactivate releases it. The binding from createValue updates
 * elapsed and targetValue, corrects the sign of speed once per activation, and then samples
 * evaluate() while the transition runs and targetValue afterwards. checkFinished, which subclasses
 * call from evaluate, ends the transition and can fire the optional events stored by
 * handleUnknownEvent.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.custom;

import android.os.SystemClock;

import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.SampleStore;
import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.ValueBinding;
import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.ValueSourceRequest;

public abstract class TransitionValueSource extends CustomValueSource {
    ValueSourceRequest sourceDescriptor;
    final Float duration;
    Float speed;

    Float nextValue;

    Float startValue;
    Float targetValue;
    Float lastValue;
    long startTime;
    private boolean inTransition;
    float elapsed;
    private boolean directionPending;

    TransitionValueSource(String name, ValueSourceRequest descriptor, Float startValue, Float duration, Float speed) {
        super(name);
        this.startValue = startValue;
        this.lastValue = startValue;
        this.duration = duration;
        this.speed = speed;
        this.inTransition = true;
        this.sourceDescriptor = descriptor;
    }

    /**
     * With speed, the three comparisons treat last, target and next as cyclic. The transition
     * finishes when at least two pairs run in the direction of travel. Example with positive
     * speed: last 8, target 9, next 1 after a wrap makes the first and third comparisons true, so
     * it is finished.
     */
    boolean checkFinished() {
        boolean finished;
        if (speed != null) {
            boolean positiveSpeed = speed > 0;
            boolean differenceTarget = positiveSpeed == (lastValue < targetValue);
            boolean differenceNext = positiveSpeed == (targetValue < nextValue);
            boolean differenceLast = positiveSpeed == (nextValue < lastValue);
            finished = differenceTarget && differenceNext || differenceTarget && differenceLast || differenceLast && differenceNext;
        } else
            finished = elapsed >= duration;
        if (finished)
            inTransition = false;
        // The stored event fires on every call that finds the transition finished.
        if (finished && eventValues.containsKey("onInTransitionFinished"))
            fireValueSourceEvent(eventValues.get("onInTransitionFinished"));
        return finished;
    }

    @Override
    public void onDeactivate() {
        super.onDeactivate();
        // Pairs with the obtain in onActivate.
        sourceManager.release(sourceDescriptor);
    }

    @Override
    public void onActivate() {
        super.onActivate();
        startTime = SystemClock.uptimeMillis();
        inTransition = true;
        lastValue = startValue;
        nextValue = startValue;
        // Forces the first sample after activation to check the sign of speed against the target.
        directionPending = true;
        sourceManager.obtain(sourceDescriptor, true);
        if (eventValues.containsKey("onInTransitionStarted"))
            fireValueSourceEvent(eventValues.get("onInTransitionStarted"));
    }

    @Override
    protected ValueBinding createValue(ValueSourceRequest bindTo) {
        return new ValueBinding(bindTo.name) {
            @Override
            public void apply(SampleStore latest) {
                // Milliseconds since startTime; WrappingValueSource moves startTime forward each
                // speed step, so elapsed then spans only the last step.
                elapsed = (float) SystemClock.uptimeMillis() - startTime;
                // The target is the driving source's first value, re-read every frame so it may
                // move during the transition.
                targetValue = latest.findValue(sourceDescriptor.name, 0).floatValue();
                if (directionPending) {
                    // Example: target 3, last 7, speed 2 gives (3−7)*2 = −8 < 0, so speed becomes
                    // −2.
                    if (speed != null && ((targetValue - lastValue) * speed < 0))
                        speed = -1f * speed; // Reverse so the transition moves towards the target
                    directionPending = false;
                }
                // After finishing, the output follows the target directly instead of evaluating.
                if (inTransition) {
                    float value = evaluate();
                    latest.addSample(attributeName, value, fromInternal(value));
                } else
                    latest.addSample(attributeName, targetValue, fromInternal(targetValue));
            }
        };
    }

    @Override
    public void handleUnknownEvent(String event, Object value) {
        // Only these two event names are stored, for checkFinished and onActivate; any other name
        // falls through to the base class, which throws.
        switch (event) {
            case "onInTransitionStarted":
            case "onInTransitionFinished":
                eventValues.put(event, value);
                break;
            default:
                super.handleUnknownEvent(event, value);
        }
    }
}
