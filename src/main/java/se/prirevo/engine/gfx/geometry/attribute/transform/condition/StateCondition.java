/*
 * One state in a StateMachine ring: the machine enters it on an eventType event whose value
 * matches values, and it reports its own activation and deactivation, with its name as value, to
 * the listener from setListener. Repeated activate or deactivate calls report nothing.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.condition;

public class StateCondition implements EventHandler {
	public SwitchEventType eventType;
	public String[] values;
	public StateCondition next, previous;
	private EventSink listener;
	private String name;
	private boolean active;
	
	public StateCondition(String name, SwitchEventType eventType, String[] values) {
		this.name = name;
		this.eventType = eventType;
		this.values = values;
	}
	
	@Override
	public void handle(SwitchEventType eventType, Object eventValue) {
		listener.onEvent(eventType, eventValue);
	}

	public void deactivate() {
		if(!active)
			return;
		
		active = false;
		handle(SwitchEventType.ON_STATE_DEACTIVATED, name);
	}

	public void setListener(EventSink listener) {
		this.listener = listener;
	}

	public void activate() {
		if(active)
			return;
		
		active = true;
		handle(SwitchEventType.ON_STATE_ACTIVATED, name);
	}
}
