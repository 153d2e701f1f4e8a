/*
 * Steps a wrapping ramp and fires an event when the rounded ramp value equals a key stored by
 * handleTrigger. Triggers fill the events table, and each IntEventStep calculation takes the
 * owner's next wrapped value, rounds it and looks that integer up.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.custom.ranged;

import android.util.SparseArray;

import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.ValueBinding;
import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.ValueSourceRequest;
import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.custom.TimeRounding;

public class IntEventSource extends RangeSource {
	/**
	 * Keyed by the rounded trigger time, so a later trigger that rounds to the same key replaces
	 * the earlier one.
	 */
	final SparseArray<Object> events = new SparseArray<>();

	IntEventSource(String name, float start, float end, TimeRounding clock, Float step, Integer repeatLimit) {
		super(name, start, end, clock, step, repeatLimit);
	}

	@Override
	public void handleTrigger(Float time, Object event) {
		events.put(Math.round(time), event);
	}

	@Override
	protected ValueBinding createValue(ValueSourceRequest request) {
		return new IntEventStep(this, request.name);
	}

	class IntEventStep extends RepeatStep {
		final IntEventSource owner;

		IntEventStep(IntEventSource owner, String name) {
			super(name);
			this.owner = owner;
		}

		@Override
		protected float calculate(Float time) {
			// A wrapped value of 2.6 rounds to 3, so an event stored under 3 fires.
			Integer value = Math.round(owner.computeValue());

			Object event = owner.events.get(value);
			if (event != null) fireValueSourceEvent(event);

			return value;
		}
	}
}
