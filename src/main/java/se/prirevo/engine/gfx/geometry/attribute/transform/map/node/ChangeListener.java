package se.prirevo.engine.gfx.geometry.attribute.transform.map.node;

/**
 * ExpressionNode implements this so changes propagate from child to parent.
 */
public interface ChangeListener
{
    /**
     * Called when some status has changed within an expression node or node child.
     */
    void onChanged();
}
