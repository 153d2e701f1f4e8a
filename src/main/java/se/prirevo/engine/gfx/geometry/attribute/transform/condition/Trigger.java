/*
 * Base event source holding the handler it reports to and an active flag that subclasses read
 * before changing it.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.condition;

public class Trigger
{
	protected EventHandler handler;
	protected boolean active = false;
	
	public void setHandler(EventHandler handler)
	{
		this.handler = handler;
	}
	
	public void activate()
	{
		active = true;
	}
	
	public void deactivate()
	{
		active = false;
	}
}
