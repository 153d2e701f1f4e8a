package se.prirevo.engine.gfx.geometry.attribute.transform.map.node;

import java.util.Iterator;

/**
 * Subtraction expression node which takes child expressions as source for all the subtracting elements.
 * If there are more than two children, the result is:
 *
 * result = first - second - third - ......
 */
public class SubtractNode extends ExpressionNode<Double>
{
    @Override
    public Double evaluate(double time) {
        // Left-associative: 10 - 3 - 2 = 5, not 10 - (3 - 2) = 9. Needs at least one child.
        Iterator<ExpressionNode<Double>> children = this.children.iterator();
        double result = children.next().evaluate(time);
        while (children.hasNext()) {
            result = result - children.next().evaluate(time);
        }
        return result;
    }
}
