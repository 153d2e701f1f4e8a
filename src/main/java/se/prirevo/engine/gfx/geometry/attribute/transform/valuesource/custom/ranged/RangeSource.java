/*
 * Each evaluation advances an offset by a fixed step, and wrap folds the result back into the
 * range while counting how often the range is crossed. With a repeat limit set, going past it pins
 * the value at the far end and raises repeatNotify. RepeatStep then turns that flag into
 * onRepeatFinished.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.custom.ranged;

import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.custom.TimeRounding;

/**
 * A simple straight line ramp from start to end
 */
public abstract class RangeSource extends TimedSource {
	private float step;
	private float offset;

	RangeSource(String name, float start, float end, TimeRounding clock, Float step, Integer repeatLimit) {
		super(name, start, end, clock, repeatLimit);
		this.step = step == null ? 1 : step;
		// A negative step starts from the end of the range so that it walks downward.
		offset = this.step >= 0 ? 0 : span;
	}

	public static RangeSource create(String type, String name, float start, float end, TimeRounding clock, Float step, Integer repeatLimit) {
		switch (type) {
		case "rangeInt":
			return new IntEventSource(name, start, end, clock, step, repeatLimit);

		case "rangeFloat":
			return new ListEventSource(name, start, end, clock, step, repeatLimit);

		default:
			return null;
		}
	}

	@Override
	protected float computeValue() {
		return wrap(super.computeValue());
	}

	@Override
	protected float evaluate() {
		return start + (offset += step);
	}

	private float wrap(float value) {
		// w counts spans from start. With start 0, end 10 and value 11, w is 1.1 and relativeLoops
		// is 1, so the result is 1 with offset 1.
		float w = (value - start) / span;
		int relativeLoops = (int) (w >= 0 ? w : w - 1);

		if (repeatLimit != -1 && relativeLoops != 0) {
			// Multiplying by the step's sign makes wrapping below start on a negative step also
			// raise the count.
			repeatCount = (int) (repeatCount + relativeLoops * Math.signum(step));

			if (repeatCount < 0) {
				boolean forward = step >= 0;
				repeatCount = 0;
				offset = forward ? 0 : span;
				repeatNotify = false;
				return forward ? start : end;
			} else if (repeatCount > repeatLimit) {
				boolean forward = step >= 0;
				repeatCount = repeatLimit + 1;
				offset = forward ? span : 0;
				repeatNotify = true;
				return forward ? end - 1 : start;
			}
		}

		value = start + (offset = span * (w - relativeLoops));
		// Once a value falls strictly inside the range, the notification is cleared and one repeat
		// is taken back.
		if (repeatNotify && value > start && value < end) {
			repeatCount--;
			repeatNotify = false;
		}
		return value;
	}
}
