/*
 * Steps a wrapping ramp with fractional values and fires a stored event when the value lands
 * within half a step of that event's trigger time. Triggers append keyframes in arrival order, and
 * each ListEventStep calculation takes the owner's next wrapped value and scans that list.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.custom.ranged;

import java.util.LinkedList;

import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.ValueBinding;
import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.ValueSourceRequest;
import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.custom.TimeRounding;

public class ListEventSource extends RangeSource {
	LinkedList<Keyframe> events = new LinkedList<>();

	/**
	 * Half the step width, used as the match tolerance on each side of the current value.
	 */
	final float halfSpan;

	ListEventSource(String name, float start, float end, TimeRounding clock, Float step, Integer repeatLimit) {
		super(name, start, end, clock, step, repeatLimit);
		halfSpan = step / 2;
	}

	@Override
	public void handleTrigger(final Float time, final Object event) {
		events.add(new Keyframe(time, event));
	}

	@Override
	protected ValueBinding createValue(final ValueSourceRequest request) {
		return new ListEventStep(this, request.name);
	}

	class ListEventStep extends RepeatStep {
		final ListEventSource owner;

		ListEventStep(ListEventSource owner, String name) {
			super(name);
			this.owner = owner;
		}

		@Override
		protected float calculate(final Float time) {
			final float value = owner.computeValue();

			// Scans in insertion order and stops at the first match, so at most one event fires
			// per calculation.
			for (Keyframe keyframe : owner.events) {
				if (keyframe.contains(value, owner.halfSpan)) {
					fireValueSourceEvent(keyframe.value);
					break;
				}
			}

			return value;
		}
	}

	static class Keyframe {
		private final float time;

		final Object value;

		Keyframe(float time, Object value) {
			this.time = time;
			this.value = value;
		}

		/**
		 * Both ends are inclusive: with step 0.5, halfSpan is 0.25 and a value of 3.0 matches
		 * keyframes from 2.75 to 3.25.
		 */
		public boolean contains(float time, float halfSpan) {
			return time - halfSpan <= this.time && this.time <= time + halfSpan;
		}
	}
}
