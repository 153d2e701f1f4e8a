/*
 * Base for random sources: evaluate draws a float, computeValue clamps it into the range, and
 * subclasses round it and look up events in one static table filled by handleTrigger. The create
 * factory picks the subclass by type string and returns null for any other type.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.custom.ranged;

import android.util.SparseArray;

import java.util.Random;

import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.custom.TimeRounding;

public abstract class RandomSource extends TimedSource {
	/**
	 * Static, so triggers from every random source share one key space.
	 */
	static final SparseArray<Object> values = new SparseArray<>();

	private final Random random = new Random();

	public static RandomSource create(String type, String name, TimeRounding clock, float start, float end, Integer repeatLimit) {
		switch (type) {
		case "randomInt":
			return new RandomIntSource(name, start, end, clock, repeatLimit);

		case "randomIntAlwaysNew":
			return new RandomIntAlwaysNewSource(name, start, end, clock, repeatLimit);

		default:
			return null;
		}
	}

	@Override
	protected float computeValue() {
		return clamp(super.computeValue());
	}

	@Override
	protected float evaluate() {
		// nextFloat is in [0, 1), so with start 0 and end 3 this yields [0, 4), and clamp then
		// caps it at 3.
		return start + (random.nextFloat() * (span + 1));
	}

	RandomSource(String name, float start, float end, TimeRounding clock, Integer repeatLimit) {
		super(name, start, end, clock, repeatLimit);
	}

	private float clamp(float value) {
		return Math.max(start, Math.min(end, value));
	}

	@Override
	public void handleTrigger(Float time, Object event) {
		// Keys truncate the time, so 2.9 is stored under 2.
		values.put(time.intValue(), event);
	}
}
