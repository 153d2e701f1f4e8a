/*
 * Names every switch event with its label, such as "onWalkStart"; WalkTrigger produces the walk
 * events and StateCondition the state events.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.condition;

public enum SwitchEventType
{
	ON_PRIREVO_VISIBLE("onPrireVoVisible"),
	ON_PRIREVO_HIDDEN("onPrireVoHidden"),
	ON_TOUCH_DOWN("onDown"),
	ON_TOUCH_UP("onUp"),
	ON_SWIPE_LEFT("onSwipeLeft"),
	ON_SWIPE_RIGHT("onSwipeRight"),
	ON_SWIPE_UP("onSwipeUp"),
	ON_SWIPE_DOWN("onSwipeDown"),
	ON_WALK_START("onWalkStart"),
	ON_WALK_STOP("onWalkStop"),
	ON_STATE_ACTIVATED("onStateActivated"),
	ON_STATE_DEACTIVATED("onStateDeactivated"),
	ON_VALUE_SOURCE_EVENT("onValueSourceEvent"),
	ON_PRIREVO_SET("onPrireVoSet"),
	ON_PRIREVO_UNSET("onPrireVoUnset"),
	ON_ANIMATION_FINISHED("onAnimationFinished"),
	ON_ANIMATION_STARTED("onAnimationStarted");
	
	public final String label;
	
	private SwitchEventType(String label)
	{
		this.label = label;
	}

	public static SwitchEventType fromLabel(String label)
	{
		for(final SwitchEventType type: values())
			if(type.label.equals(label))
				return type;
		
		// Unlike the other fromLabel methods in this package, an unknown or null label yields
		// null, so callers must check.
		return null;
	}
}
