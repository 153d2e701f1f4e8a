/*
 * Turns step changes into walk events: the first change sends ON_WALK_START and arms a timer, each
 * later change restarts it, and when no step arrives for timeoutMs the timer sends ON_WALK_STOP
 * and disarms, so the next step starts a new walk.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.condition;

import android.content.Context;
import android.os.CountDownTimer;

import se.prirevo.engine.gfx.geometry.attribute.transform.StepCounter;
import se.prirevo.engine.gfx.geometry.attribute.transform.StepListener;

public class WalkTrigger extends Trigger implements StepListener
{

	private WalkTimeout timeout;
	private long timeoutMs = 2000;
	private final StepCounter stepCounter;
	
	public WalkTrigger(Context context)
	{
		stepCounter = new StepCounter(context);
		stepCounter.addListener(this);
	}

	private class WalkTimeout extends CountDownTimer {
		public WalkTimeout() {
			super(timeoutMs, timeoutMs);
		}
		
		public void restart() {
			cancel();
			start();
		}

		@Override
		public void onFinish() {
			handler.handle(SwitchEventType.ON_WALK_STOP, null);
			timeout = null;
		}

		@Override
		public void onTick(long millisUntilFinished) {}
	}
	
	@Override
	public void activate()
	{
		// The step counter starts only on an inactive-to-active change, so repeated startAll calls
		// register its sensors once.
		if(!active)
			stepCounter.start();
		
		super.activate();
	}
	
	@Override
	public void deactivate()
	{
		if(active)
			stepCounter.stop();
		
		super.deactivate();
	}

	@Override
	public void onStepChanged(int steps)
	{
		if(timeout == null) {
			handler.handle(SwitchEventType.ON_WALK_START, null);
			timeout = new WalkTimeout();
			timeout.start();
		}
		else {
			timeout.restart();
		}
	}
}
