/*
 * Single callback that EventCondition.trigger invokes, passing no details.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.condition;

/**
 *	Listener for EventConditions
 *
 */
public interface SwitchListener {
	
	public void onSwitch();
	
}
