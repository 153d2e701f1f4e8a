/*
 * Root of a condition tree holding at most one child and passing that child's flips on to the
 * callback, which must be set before the child flips.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.condition;

public class MainCondition extends Condition
{
	private ConditionCallback callback;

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
		callback.onActivated();
	}
	
	public void setCallback(ConditionCallback callback)
	{
		this.callback = callback;
	}
	
	@Override
	public void onDeactivated()
	{
		super.onDeactivated();
		callback.onDeactivated();
	}
}
