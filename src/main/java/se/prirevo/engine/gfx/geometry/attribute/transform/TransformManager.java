/*
 * Drives value transformers once per frame from sampled values and switches the render mode
 * between continuous and throttled. A transformer joins the active set only through the
 * onActivated callback that attach wires up, which also binds its value source; each dirty frame
 * updates the set, commits changed attributes together and notifies the UpdateListener. start and
 * pause toggle both value sources and the ticker.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import se.prirevo.engine.FrameLoop;
import se.prirevo.engine.RenderTarget;
import se.prirevo.engine.TouchEvent;
import se.prirevo.engine.gfx.geometry.attribute.transform.transformer.TransformListener;
import se.prirevo.engine.gfx.geometry.attribute.transform.transformer.ValueTransformer;
import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.SampleStore;
import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.ValueSourceManager;
import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.custom.CustomValueSource;

/**
 * TransformManager handles transformers, their attributes and value sources.
 * Each frame in which the sampled values changed, the active transformers are updated
 * and the changed attributes are committed together.
 */
public class TransformManager implements TransformListener
{
	private class TransformTicker extends FrameLoop
	{
		private final ActionQueue pendingActions = new ActionQueue();
		private long elapsed = 0;
		/**
		 * True when the next dirty frame must switch the render mode to continuous; set when a run
		 * starts and after an idle spell.
		 */
		private boolean throttled = false;
		
		private AtomicBoolean active = new AtomicBoolean(false);
		private AtomicBoolean stopRequested = new AtomicBoolean(false);
		private AtomicBoolean dirty = new AtomicBoolean(false);
		
		@Override
		protected synchronized boolean shouldRun()
		{
			// A pending stop clears active yet returns true once more when transformers exist, so
			// only the following call returns false.
			if(stopRequested.get())
			{
				active.set(false);
				stopRequested.set(false);
				return !transformers.isEmpty();
			}
			
			return active.get() && !transformers.isEmpty();
		}
		
		synchronized void setActive(boolean activate)
		{
			active.set(activate);
			
			if(activate)
			{
				stopRequested.set(false);
				// Clearing a pending stop before refresh keeps shouldRun from clearing active
				// again.
				refresh();
			}
			else
				stopRequested.set(true);
		}
		
		void markDirty()
		{
			dirty.set(true);
		}
		
		@Override
		protected void onRunningChanged(boolean isRunning)
		{
			if(isRunning)
			{
				elapsed = 0;
				throttled = true;
			}
			else
			{
				engine.updateRenderMode(level, false);
				engine.requestRender();
			}
		}
		
		@Override
		protected void onFrame(final long deltaTime)
		{
			final SampleStore sampleStore = valueSources.sample();
			
			// Runs on a forced mark from markDirty or on new samples; getAndSet clears the mark
			// first, so a mark set during this frame survives to the next.
			if(dirty.getAndSet(false) || sampleStore.isDirty())
			{
				if(throttled)
				{
					engine.updateRenderMode(level, true);
					throttled = false;
				}
				
				elapsed = 0;
				
				// Process transformers
				for(final ValueTransformer transformer: transformers)
				{
					// Let transformer update attribute.
					
					if(transformer.updateFrom(sampleStore))
						pendingActions.enqueue(transformer.getAttribute());
				}
				
				// Commit possibly adjusted attributes to scene.
				pendingActions.runAll();
				
				// setUpdateListener must have been called before the first dirty frame, since this
				// call has no check.
				updateListener.onUpdate();
				
				sampleStore.setDirty(false);
			}
			else if(!throttled)
			{
				// Idle time adds up in deltaTime units; at 16 per frame, seven idle frames reach
				// 112 and throttle rendering.
				elapsed += deltaTime;
				
				if(elapsed >= 100)
				{
					engine.updateRenderMode(level, false);
					throttled = true;
				}
			}
		}
	}
	
	private UpdateListener updateListener;
	
	private final RenderTarget engine;
	private int level;
	
	private final TransformTicker ticker;
	private final ValueSourceManager valueSources;
	
	/**
	 * Copy-on-write, so onFrame iterates a snapshot while the activation callbacks add or remove
	 * transformers.
	 */
	private final Set<ValueTransformer> transformers = new CopyOnWriteArraySet<ValueTransformer>();

	public TransformManager(Context context, RenderTarget engine, SampleStore sampleStore)
	{
		this.engine = engine;
		
		this.ticker = new TransformTicker();
		this.valueSources = new ValueSourceManager(context, sampleStore);
	}
	
	public void setUpdateListener(UpdateListener updateListener)
	{
		this.updateListener = updateListener;
	}
	
	public void start()
	{
		ticker.setActive(true);
		valueSources.start();
	}
	
	public void dispose()
	{
		pause();
		valueSources.reset();
		
		transformers.clear();
	}
	
	/**
	 * Only wires this manager as listener; the transformer is updated only after it reports
	 * onActivated.
	 */
	public void attach(ValueTransformer transformer)
	{
		transformer.setListener(this);
	}
	
	public void pause()
	{
		valueSources.stop();
		ticker.setActive(false);
	}

	@Override
	public synchronized void onActivated(ValueTransformer transformer)
	{
		// Attach ValueSource
		valueSources.bindSource(transformer.getValueSource(), false);
		transformers.add(transformer);
		
		// Marking dirty makes the next frame apply the new transformer even if no sample changed.
		ticker.markDirty();
		ticker.refresh();
	}

	public void setEngineEvent(TouchEvent ev)
	{
		valueSources.updateOffset(ev);
	}
	
	@Override
	public void onRemoved(ValueTransformer transformer)
	{
		// Removal only forces one more update frame; the set changes only in onDeactivated.
		ticker.markDirty();
	}

	@Override
	public synchronized void onDeactivated(ValueTransformer transformer)
	{
		// Detach ValueSource
		valueSources.unbindSource(transformer.getValueSource());
		transformers.remove(transformer);
	}

	public void addCustomSource(CustomValueSource customSource)
	{
		valueSources.register(customSource);
	}

	public void setLevel(int level)
	{
		this.level = level;
	}
}
