/*
 * Receives each event SwitchEventManager handles, before any filter sees it.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.condition;

public interface EventSink
{
	void onEvent(SwitchEventType eventType, Object eventValue);
}
