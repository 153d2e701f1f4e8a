package se.prirevo.engine.gfx.geometry.attribute.transform.map.node;

/**
 * Sinus expression node which takes one child as source value for evaluation.
 */
public class SinNode extends ExpressionNode<Double>
{
    @Override
    public Double evaluate(double time) {
        // Argument is in radians; exactly one child must be attached first, or get(0) throws.
        return Math.sin(children.get(0).evaluate(time));
    }

    @Override
    protected int maxChildren() {
        return 1;
    }
}
