package se.prirevo.engine.gfx.geometry.attribute.transform.map.node;

/**
 * The identity node always returns the time value when evaluating it.
 * Example: a function using this node as source and which maps to a
 * rotation operation, would in practice be a function which maps
 * to the 'rotation by time'-operation.
 */
public class IdentityNode extends ExpressionNode<Double>
{
    @Override
    public Double evaluate(double time) {
        // Returns the time argument unchanged, e.g. evaluate(2.5) gives 2.5; takes no children.
        return time;
    }

    @Override
    protected int maxChildren() {
        return 0;
    }
}
