/*
 * Keeps a ring of StateCondition objects and moves the current state on each received event.
 * ON_PRIREVO_SET returns to the first state added; otherwise the first matching state in the ring
 * becomes current, and failing that the start and end events step one state forward or back. State
 * changes go to the listener, which must be set after all states are added.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.condition;

public class StateMachine implements EventSink, EventHandler
{
	private StateCondition head, current;
	private final TransitionMatcher startMatcher, endMatcher;
	
	private interface TransitionCallback
	{
		void fire();
	}
	
	private class TransitionMatcher
	{
		private final SwitchEventType type;
		private final String[] values;
		
		private TransitionCallback callback;
		
		public TransitionMatcher(SwitchEventType type, String[] values, TransitionCallback callback)
		{
			this.type = type;
			this.values = values;
			this.callback = callback;
		}
		
		/**
		 * An empty value list matches any value of the type; otherwise the value must equal a
		 * candidate.
		 */
		public void match(SwitchEventType eventType, Object eventValue)
		{
			if(eventType == type)
			{
				if(values.length == 0)
				{
					callback.fire();
					return;
				}
				
				if(eventValue != null)
				{
					final String value = (String) eventValue;
					
					for(final String candidate: values)
					{
						if(candidate.equals(value))
						{
							callback.fire();
							return;
						}
					}
				}
			}
		}
	}

	public StateMachine(SwitchEventType from, String[] fromValues, SwitchEventType to, String[] toValues)
	{
		startMatcher = new TransitionMatcher(from, fromValues, new TransitionCallback()
		{
			@Override
			public void fire()
			{
				forward();
			}
		});
		
		endMatcher = new TransitionMatcher(to, toValues, new TransitionCallback()
		{
			@Override
			public void fire()
			{
				back();
			}
		});
	}
	
	/**
	 * Walks the ring once from head, so when two states match, the one added earlier wins.
	 */
	private boolean tryTransition(SwitchEventType eventType, Object eventValue)
	{
		if(head == null)
			return false;
		
		StateCondition state = head;
		
		do
		{
			if(state.eventType == eventType)
			{
				if(state.values.length == 0)
				{
					current.deactivate();
					current = state;
					current.activate();
					return true;
				}
					
				if(eventValue != null)
				{
					final String value = (String) eventValue;
					
					for(final String candidate: state.values)
					{
						if(candidate.equals(value))
						{
							transitionTo(state);
							return true;
						}
					}
				}
			}
			
			state = state.next;
		}
		while(state != head);
		
		return false;
	}
	
	public void addState(StateCondition state)
	{
		if(head == null) {
			head = state;
			head.next = state;
			head.previous = state;
			current = state;
		}
		else {
			// The new state is linked between the last added state and head; after adding A, B and
			// C the ring runs A, B, C, A and current is C.
			current.next = state;
			state.previous = current;
			state.next = head;
			head.previous = state;
			current = state;
		}
	}

	@Override
	public void onEvent(SwitchEventType eventType, Object eventValue)
	{
		// ON_PRIREVO_SET always resets to head.
		if(SwitchEventType.ON_PRIREVO_SET == eventType) {
			transitionTo(head);
			return;
		}
		
		if(tryTransition(eventType, eventValue))
			return;
		
		// Matchers run only for non-null values, so even an empty-value matcher ignores a null
		// value.
		if(eventValue == null)
			return;
		
		// Both matchers run; if start and end use the same event and value, a forward step is
		// followed at once by a step back.
		startMatcher.match(eventType, eventValue);
		endMatcher.match(eventType, eventValue);
	}
	
	private void back()
	{
		transitionTo(current.previous);
	}

	private void transitionTo(StateCondition state)
	{
		current.deactivate();
		current = state;
		current.activate();
	}

	public void setListener(EventSink listener)
	{
		this.listener = listener;
		// States report through this proxy to handle, which forwards to the listener stored here.
		final EventSink proxy = new EventSink() {
			@Override
			public void onEvent(SwitchEventType eventType, Object eventValue) {
				handle(eventType, eventValue);
			}
		};
		
		StateCondition state = head;
		
		if(state != null)
		{
			do
			{
				state.setListener(proxy);
				state = state.next;
			}
			while(state != head);
		}
	}

	private EventSink listener;

	@Override
	public void handle(SwitchEventType eventType, Object eventValue)
	{
		listener.onEvent(eventType, eventValue);
	}

	private void forward()
	{
		transitionTo(current.next);
	}
}
