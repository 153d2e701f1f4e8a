/*
 * Routes switch events to EventCondition filters registered per event type and to every added
 * sink, and owns the triggers that produce those events. Adding a filter creates the trigger for
 * its type on demand, and triggers report back through handle. Triggers are created inactive, so
 * startAll must run after filters are added for them to produce events.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import se.prirevo.engine.gfx.geometry.attribute.transform.condition.EventCondition;
import se.prirevo.engine.gfx.geometry.attribute.transform.condition.EventHandler;
import se.prirevo.engine.gfx.geometry.attribute.transform.condition.EventSink;
import se.prirevo.engine.gfx.geometry.attribute.transform.condition.SwitchEventType;
import se.prirevo.engine.gfx.geometry.attribute.transform.condition.Trigger;
import se.prirevo.engine.gfx.geometry.attribute.transform.condition.WalkTrigger;

public class SwitchEventManager implements EventHandler, EventSink
{
	private final Map<SwitchEventType, List<EventCondition>> listenersByType = new ConcurrentHashMap<SwitchEventType, List<EventCondition>>();
	/**
	 * Insertion-ordered, so startAll and stopAll visit triggers in the order their first filters
	 * were added.
	 */
	private final Map<SwitchEventType, Trigger> triggersByType = new LinkedHashMap<SwitchEventType, Trigger>();
	
	private final LinkedList<EventSink> sinks = new LinkedList<EventSink>();
	
	private Context context;
	
	public SwitchEventManager(Context context)
	{
		this.context = context;
	}
	
	public synchronized void stopAll()
	{
		for(final Trigger trigger: triggersByType.values())
			trigger.deactivate();
	}
	
	public synchronized void startAll()
	{
		for(final Trigger trigger: triggersByType.values())
			trigger.activate();
	}
	
	/**
	 * Triggers stop before ON_PRIREVO_UNSET fires, and the maps are cleared only afterwards, so
	 * the current filters and sinks still receive the unset event.
	 */
	public synchronized void reset()
	{
		stopAll();
		fire(SwitchEventType.ON_PRIREVO_UNSET);
		
		listenersByType.clear();
		triggersByType.clear();
		sinks.clear();
	}
	
	public synchronized void addFilter(EventCondition filter)
	{
		final SwitchEventType eventType = filter.getEventType();
		List<EventCondition> filters = listenersByType.get(eventType);
		
		if(filters == null)
		{
			filters = new ArrayList<EventCondition>();
			// Filters of one type keep their add order, which is the order handle triggers them
			// in.
			listenersByType.put(filter.getEventType(), filters);
		}
		
		filters.add(filter);
		
		// A second filter of the same type, or an ON_WALK_STOP filter after an ON_WALK_START one,
		// finds its trigger present and adds none.
		ensureTrigger(normalize(eventType));
	}
	
	@Override
	public void onEvent(SwitchEventType eventType, Object eventValue)
	{
		handle(eventType, eventValue);
	}
	
	private void ensureTrigger(SwitchEventType eventType)
	{
		if(triggersByType.containsKey(eventType))
			return;
		
		Trigger trigger = null;
		
		switch(eventType)
		{
			case ON_WALK_START:
				trigger = new WalkTrigger(context);
			break;
			
			// Types other than ON_WALK_START get no trigger; their events arrive only through
			// onEvent, fire or handle.
			default:
				return;
		}
		
		trigger.setHandler(this);
		triggersByType.put(eventType, trigger);
	}
	
	/**
	 * Maps an event type to the type whose trigger produces it, so walk start and stop share one
	 * WalkTrigger.
	 */
	private SwitchEventType normalize(SwitchEventType eventType)
	{
		switch(eventType)
		{
			case ON_WALK_STOP: return SwitchEventType.ON_WALK_START;
		}
		
		return eventType;
	}

	public void fire(SwitchEventType eventType)
	{
		handle(eventType, null);
	}

	@Override
	public void handle(SwitchEventType eventType, Object eventValue)
	{
		// Sinks see every event, before filters and even when no filter exists for its type.
		for(final EventSink sink: sinks)
			sink.onEvent(eventType, eventValue);
		
		final List<EventCondition> filters = listenersByType.get(eventType);
		
		if(filters == null)
			return;
		
		for(final EventCondition filter: filters)
			filter.trigger(eventValue);
	}

	public void addSink(EventSink sink)
	{
		sinks.add(sink);
	}
}
