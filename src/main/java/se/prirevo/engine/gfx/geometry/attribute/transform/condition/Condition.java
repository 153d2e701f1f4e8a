/*
 * A tree of conditions in which each child reports its active flips to its parent through
 * ConditionListener; subclasses decide in onActivated and onDeactivated whether the parent flips
 * too.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.condition;

import java.util.ArrayList;
import java.util.List;

public class Condition implements ConditionListener
{
	protected List<Condition> children;
	private ConditionListener listener;
	private boolean active = false;

	public Condition() {}
	
	public void addChild(Condition child)
	{
		if(children == null)
			children = new ArrayList<Condition>();
		
		child.setListener(this);
		children.add(child);
	}
	
	protected void activate()
	{
		// Repeated calls are ignored, so the listener hears each flip once.
		if(active)
			return;
		
		active = true;
		listener.onActivated();
	}
	
	protected void deactivate()
	{
		if(!active)
			return;
		
		active = false;
		listener.onDeactivated();
	}
	
	public boolean isActive()
	{
		return active;
	}

	protected void setListener(ConditionListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onActivated() {}

	@Override
	public void onDeactivated() {}
}
