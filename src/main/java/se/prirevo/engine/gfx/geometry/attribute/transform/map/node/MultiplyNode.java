package se.prirevo.engine.gfx.geometry.attribute.transform.map.node;

import java.util.Iterator;

/**
 * Multiply expression node which takes child expressions as factors.
 * If there are more than two children, the result is:
 *
 * result = first * second * ......
 */
public class MultiplyNode extends ExpressionNode<Double>
{
    /**
     * Needs at least one child, else next() throws; a single child's value is returned unchanged.
     * Example: 2 * 3 * 4 = 24.
     */
    @Override
    public Double evaluate(double time) {
        Iterator<ExpressionNode<Double>> children = this.children.iterator();
        double result = children.next().evaluate(time);
        while (children.hasNext()) {
            result = result * children.next().evaluate(time);
        }
        return result;
    }
}
