/*
 * Adds the numeric outputs of all children in order; it needs at least one child, since the first
 * is read unconditionally.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.map.node;

import java.util.Iterator;

/**
 * Sums input from several child nodes.
 *
 */
public class SumNode extends ExpressionNode<Double>{

	@Override
	public Double evaluate(double seconds) {
		Iterator<ExpressionNode<Double>> i = children.iterator();
		double sum = i.next().evaluate(seconds);
		while(i.hasNext()){
			sum += i.next().evaluate(seconds);
		}
		return sum;
	}

}
