package se.prirevo.engine.gfx.geometry.attribute.transform.map.node;

/**
 * Constant expression node which returns PI.
 */
public class PiNode extends ConstantNode
{
    /**
     * Leaf like ConstantNode; evaluate always returns Math.PI.
     */
    public PiNode() {
        super(Math.PI);
    }

    @Override
    protected int maxChildren() {
        return 0;
    }
}
