/*
 * Lets a child Condition tell its parent each time it flips.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.condition;

public interface ConditionListener
{
	void onActivated();
	void onDeactivated();
}
