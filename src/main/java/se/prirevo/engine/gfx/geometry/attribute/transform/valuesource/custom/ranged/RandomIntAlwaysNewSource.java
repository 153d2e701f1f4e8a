/*
 * Draws a random integer in the range and redraws when it equals the previous one. It then fires
 * any event stored for that integer in the table shared by all random sources, and counts the draw
 * toward the repeat limit.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.custom.ranged;

import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.ValueBinding;
import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.ValueSourceRequest;
import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.custom.TimeRounding;

final class RandomIntAlwaysNewSource extends RandomSource {
	RandomIntAlwaysNewSource(String name, float start, float end, TimeRounding clock, Integer repeatLimit) {
		super(name, start, end, clock, repeatLimit);
	}

	@Override
	protected ValueBinding createValue(final ValueSourceRequest request) {
		return new RandomIntAlwaysNewStep(this, request.name);
	}

	class RandomIntAlwaysNewStep extends RepeatStep {
		final RandomIntAlwaysNewSource owner;

		RandomIntAlwaysNewStep(RandomIntAlwaysNewSource owner, String name) {
			super(name);
			this.owner = owner;
		}

		@Override
		protected float calculate(final Float time) {
			// The previous value is the time argument truncated to an int. When time is null it is
			// one below the truncated start, so start 2 gives 1, which no draw clamped to [2, end]
			// can round to.
			int last = time == null ? (int) start - 1 : time.intValue();
			Integer value;
			// draw again until the value differs from the previous one, unless a modifier is active
			// or the range holds a single integer
			do {
				value = Math.round(owner.computeValue());
			} while (last == value && activeModifierIndex == -1 && Math.round(start) != Math.round(end));

			Object event = RandomSource.values.get(value);
			if (event != null) fireValueSourceEvent(event);

			repeatCount++;

			return value;
		}
	}
}
