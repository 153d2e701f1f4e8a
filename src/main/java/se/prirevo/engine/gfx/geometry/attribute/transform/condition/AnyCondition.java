package se.prirevo.engine.gfx.geometry.attribute.transform.condition;

/**
 * Active while any child is active. Repeated activations are ignored by Condition.activate.
 */
public class AnyCondition extends Condition
{
	@Override
	public void onActivated()
	{
		// An ANY condition always fires as long as at least one condition is active.
		activate();
	}

	@Override
	public void onDeactivated()
	{
		// Only when all conditions are deactivated, we deactivate.
		for(final Condition condition: children)
			if(condition.isActive())
				return;
		
		deactivate();
	}
}
