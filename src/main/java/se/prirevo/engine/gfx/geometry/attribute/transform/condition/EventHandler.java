/*
 * Takes a switch event with its optional value; triggers report through it.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.condition;

public interface EventHandler
{
	void handle(SwitchEventType eventType, Object eventValue);
}
