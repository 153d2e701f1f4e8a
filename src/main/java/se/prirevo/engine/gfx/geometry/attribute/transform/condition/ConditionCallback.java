/*
 * Receives the activation flips reported by a MainCondition's single child.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.condition;

public interface ConditionCallback
{
	void onActivated();
	void onDeactivated();
}
