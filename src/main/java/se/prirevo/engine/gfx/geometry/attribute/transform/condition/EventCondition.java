package se.prirevo.engine.gfx.geometry.attribute.transform.condition;

/**
 * Condition that notifies its listener when it is triggered by an event.
 *
 */
public class EventCondition<T> {

	private SwitchListener listener;
	private final SwitchEventType eventType;
	protected final T value;
	
	public EventCondition(SwitchEventType eventType, T value){
		this.eventType = eventType;
		this.value = value;
	}
	
	public void setListener(SwitchListener listener){
		this.listener = listener;
	}
	
	public SwitchEventType getEventType(){
		return eventType;
	}
	
	/**
	 * The cause is not used. setListener must be called first, because the listener is called
	 * without a null check.
	 */
	public void trigger(Object cause){
		listener.onSwitch();
	}
	
}
