/*
 * Transition source for a clock-like value that wraps within one scale, taken from
 * ClockValueSource.scales under the driving source's name. With speed, each evaluate step advances
 * lastValue by speed times the seconds since the previous step and wraps by one scale. Without
 * speed, it interpolates linearly from startValue to the target over duration.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.custom;

import android.os.SystemClock;

import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.ClockValueSource;
import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.ValueSourceRequest;

public class WrappingValueSource extends TransitionValueSource {
    public WrappingValueSource(String name, ValueSourceRequest descriptor, Float startValue, Float duration, Float speed) {
        super(name, descriptor, startValue, duration, speed);
    }

    @Override
    public float toInternal(float value) {
        return value * ClockValueSource.scales.get(sourceDescriptor.name).floatValue();
    }

    @Override
    public float fromInternal(float value) {
        // Divides by the scale, e.g. 30 with scale 60 gives 0.5; toInternal multiplies back.
        return value / ClockValueSource.scales.get(sourceDescriptor.name).floatValue();
    }

    @Override
    protected float evaluate() {
        long time;
        if (speed != null) {
            time = SystemClock.uptimeMillis();
            // Example: last 58, speed 4, 1000 ms since the last step gives 62, and scale 60 wraps
            // it to 2. Only one scale is subtracted or added.
            nextValue = lastValue + speed * (time - startTime) / 1000.0F;
            float maxVal = ClockValueSource.scales.get(sourceDescriptor.name).floatValue();
            // “wrap”
            if (speed > 0)
                nextValue = nextValue >= maxVal ? nextValue - maxVal : nextValue;
            else
                nextValue = nextValue <= 0 ? nextValue + maxVal : nextValue;
        } else {
            if (checkFinished())
                return targetValue;
            // Example: start 0, target 10, duration 2000, elapsed 500 gives 2.5.
            return startValue + (elapsed / duration) * (targetValue - startValue);
        }
        // Runs before lastValue is updated, so checkFinished compares the old position with the
        // new one.
        if (checkFinished())
            return targetValue;
        lastValue = nextValue;
        // Moving startTime to now makes the next step measure only the time since this one.
        startTime = time;
        return lastValue;
    }
}
