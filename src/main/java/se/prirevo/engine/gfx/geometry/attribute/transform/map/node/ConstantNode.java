package se.prirevo.engine.gfx.geometry.attribute.transform.map.node;

/**
 * Constant expression node which always returns the same value
 * when evaluating it.
 */
public class ConstantNode extends ExpressionNode<Double>
{
    /**
     * May be null, in which case evaluate returns null.
     */
    protected Double value;

    public ConstantNode(Double value) {
        this.value = value;
    }

    @Override
    public Double evaluate(double time) {
        return value;
    }

    /**
     * Leaf node: attaching a child through the default listener throws.
     */
    @Override
    protected int maxChildren() {
        return 0;
    }
}
