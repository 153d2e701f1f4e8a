/*
 * Becomes active only once every child is active, and goes inactive as soon as any child
 * deactivates.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.condition;

public class AllCondition extends Condition
{
	@Override
	public void onActivated()
	{
		for(final Condition condition: children)
			if(!condition.isActive())
				return;
		
		activate();
	}

	@Override
	public void onDeactivated()
	{
		deactivate();
	}
}
