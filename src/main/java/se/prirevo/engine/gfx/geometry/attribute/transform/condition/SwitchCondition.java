/*
 * A leaf condition switched by EventConditions: one bound with bindActivate turns it on, one bound
 * with bindDeactivate turns it off. Adding a child throws.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.condition;

public class SwitchCondition extends Condition
{
	@Override
	public void addChild(Condition child)
	{
		throw new IllegalStateException("SwitchCondition cannot have children.");
	}
	
	public void bindActivate(EventCondition condition)
	{
		condition.setListener(new SwitchListener()
		{
			@Override
			public void onSwitch()
			{
				activate();
			}
		});
	}
	
	public void bindDeactivate(EventCondition condition)
	{
		condition.setListener(new SwitchListener()
		{
			@Override
			public void onSwitch()
			{
				deactivate();
			}
		});
	}
}
