package se.prirevo.engine.gfx.geometry.attribute.transform;

/**
 * Called from onFrame after all changed attributes have been committed.
 */
public interface UpdateListener
{
	/**
	 * Whenever transformers have been updated, this event will fire. 
	 */
	void onUpdate();
}
