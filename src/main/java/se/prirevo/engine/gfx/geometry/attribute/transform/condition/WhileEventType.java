/*
 * Pairs each "while" label with the event that starts the span and the one that ends it; for
 * example "walking" runs from ON_WALK_START to ON_WALK_STOP, both produced by the single
 * WalkTrigger that SwitchEventManager creates.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.condition;

public enum WhileEventType
{
	PRIREVO_VISIBLE("prireVoVisible", SwitchEventType.ON_PRIREVO_VISIBLE, SwitchEventType.ON_PRIREVO_HIDDEN),
	TOUCHING("touching", SwitchEventType.ON_TOUCH_DOWN, SwitchEventType.ON_TOUCH_UP),
	WALKING("walking", SwitchEventType.ON_WALK_START, SwitchEventType.ON_WALK_STOP),
	PRIREVO_SET("prireVoSet", SwitchEventType.ON_PRIREVO_SET, SwitchEventType.ON_PRIREVO_UNSET);
	
	public final String label;
	public final SwitchEventType startEvent;
	public final SwitchEventType stopEvent;
	
	private WhileEventType(String label, SwitchEventType startEvent, SwitchEventType stopEvent)
	{
		this.label = label;
		this.startEvent = startEvent;
		this.stopEvent = stopEvent;
	}

	/**
	 * An unknown or null label falls back to PRIREVO_VISIBLE, never null.
	 */
	public static WhileEventType fromLabel(String label)
	{
		for(final WhileEventType type: values())
			if(type.label.equals(label))
				return type;
		
		return PRIREVO_VISIBLE;
	}
}
