package se.prirevo.engine.gfx.geometry.attribute.transform.condition;

/**
 * Root with at most one child; a second addChild throws. Child changes go to the callback, which
 * must be set first.
 */
public class MainCondition extends Condition
{
	private ConditionCallback callbacks;

	@Override
	public void addChild(Condition child)
	{
		if(children != null && !children.isEmpty())
			throw new IllegalStateException("MainCondition can only have one child.");
		
		super.addChild(child);
	}
	
	@Override
	public void onActivated()
	{
		super.onActivated();
		callbacks.onActivated();
	}
	
	public void setCallback(ConditionCallback callbacks)
	{
		this.callbacks = callbacks;
	}
	
	@Override
	public void onDeactivated()
	{
		super.onDeactivated();
		callbacks.onDeactivated();
	}
}
