/*
 * Base for sources that move between start and end on a clock. tick gates update so the value only
 * advances when the clock's wait has run out or a modifier is active. repeatCount and repeatNotify
 * track passes through the range, and RepeatStep reads them to go idle after the limit and to
 * raise onRepeatFinished.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.custom.ranged;

import se.prirevo.engine.gfx.geometry.attribute.transform.condition.SwitchEventType;
import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.SampleStore;
import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.custom.CustomValueSource;
import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.custom.ModifyMode;
import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.custom.TimeRounding;

public abstract class TimedSource extends CustomValueSource {
	protected final float start, end, span;
	protected final TimeRounding clock;
	protected final int repeatLimit;

	protected int repeatCount;
	protected boolean repeatNotify;
	private long remainingMillis = 0;
	private long lastTimeMillis = 0;

	public TimedSource(final String name, final float start, final float end, final TimeRounding clock, final Integer repeatLimit) {
		super(name);
		this.start = start;
		this.end = end;
		this.span = end - start;
		this.clock = clock;
		// -1 means no limit, and both RangeSource.wrap and RepeatStep.isIdle skip their limit
		// checks for it.
		this.repeatLimit = repeatLimit != null ? repeatLimit : -1;
	}

	protected boolean tick() {
		final long updateTimeMillis = System.currentTimeMillis();
		if (activeModifierIndex > -1) {
			remainingMillis = clock.adjust(updateTimeMillis);
			lastTimeMillis = updateTimeMillis;
			return true;
		}

		// Both fields start at 0, so the first tick without a modifier subtracts the whole current
		// epoch time and updates at once.
		remainingMillis -= (updateTimeMillis - lastTimeMillis);
		lastTimeMillis = updateTimeMillis;

		final boolean shouldUpdate = remainingMillis < 0;
		if (shouldUpdate) {
			// The countdown restarts with the wait that clock.adjust gives for the current time.
			remainingMillis = clock.adjust(updateTimeMillis);
		}

		return shouldUpdate;
	}

	@Override
	public final void update(final SampleStore store) {
		if (!tick()) return;
		super.update(store);
	}

	/**
	 * Maps a 0 to 1 fraction onto the range, and fromInternal maps it back: with start 10 and end
	 * 20, 0.5 becomes 15 and 15 becomes 0.5.
	 */
	@Override
	public float toInternal(final float value) {
		return start + (value * span);
	}

	@Override
	public float fromInternal(final float value) {
		return (value - start) / span;
	}

	@Override
	public void handleModifyEvent(final String type, final Object value, final String modify, final Float percent) {
		modifiers.add(new ValueModifier(SwitchEventType.fromLabel(type), value, ModifyMode.fromKey(modify), percent));
	}

	@Override
	protected void onActivate() {
		super.onActivate();
		// Resetting the count gives a reactivated source its full repeat allowance again.
		repeatCount = 0;
	}

	abstract class RepeatStep extends ModifierUpdater {
		RepeatStep(String name) {
			super(name);
		}

		@Override
		protected boolean isIdle() {
			return repeatLimit != -1 && repeatLimit < repeatCount && super.isIdle();
		}
		@Override
		protected void refresh(SampleStore store) {
			super.refresh(store);

			// This fires on every refresh while repeatNotify stays set, not just once.
			if (repeatNotify) fireValueSourceEvent("onRepeatFinished");
		}
	}
}
