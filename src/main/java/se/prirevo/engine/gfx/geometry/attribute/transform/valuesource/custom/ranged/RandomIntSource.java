/*
 * Draws a random integer between start and end on each calculation and fires any event stored for
 * it in the table shared by all random sources. Consecutive draws may repeat, and each draw counts
 * toward the repeat limit.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.custom.ranged;

import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.ValueBinding;
import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.ValueSourceRequest;
import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.custom.TimeRounding;

final class RandomIntSource extends RandomSource {
	RandomIntSource(String name, float start, float end, TimeRounding clock, Integer repeatLimit) {
		super(name, start, end, clock, repeatLimit);
	}

	@Override
	protected ValueBinding createValue(ValueSourceRequest request) {
		return new RandomIntStep(this, request.name);
	}

	class RandomIntStep extends RepeatStep {
		final RandomIntSource owner;

		RandomIntStep(RandomIntSource owner, String name) {
			super(name);
			this.owner = owner;
		}

		@Override
		protected float calculate(Float time) {
			Integer value = Math.round(owner.computeValue());

			Object event = RandomSource.values.get(value);
			if (event != null) fireValueSourceEvent(event);

			// With a repeat limit of 3, the fourth draw pushes repeatCount past the limit, which
			// is one of the conditions for isIdle.
			repeatCount++;

			return value;
		}
	}
}
