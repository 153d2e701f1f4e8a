package se.prirevo.engine.gfx.geometry.attribute.transform.map.node;

import java.util.Iterator;

/**
 * Modulo expression node that takes child expressions as source for dividend and divisor(s).
 * If there are more than two child expressions the result is evaluated as:
 *
 * first % second % third % ......
 */
public class ModuloNode extends ExpressionNode<Double>
{
    /**
     * Folds left to right, e.g. 17 % 10 % 4 = 3; needs at least one child, and a zero divisor
     * yields NaN.
     */
    @Override
    public Double evaluate(double time) {
        Iterator<ExpressionNode<Double>> children = this.children.iterator();
        double result = children.next().evaluate(time);
        while (children.hasNext()) {
            result = result % children.next().evaluate(time);
        }
        return result;
    }
}
