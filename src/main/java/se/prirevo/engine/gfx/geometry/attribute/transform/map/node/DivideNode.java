package se.prirevo.engine.gfx.geometry.attribute.transform.map.node;

import java.util.Iterator;

/**
 * Divides input from several child nodes.
 *
 */
public class DivideNode extends ExpressionNode<Double>{

	@Override
	public Double evaluate(double seconds) {
		Iterator<ExpressionNode<Double>> i = children.iterator();
		double out = i.next().evaluate(seconds);
		while(i.hasNext()){
			double next = i.next().evaluate(seconds);
			//Avoid dividing by zero.
			if(next==0){
				next = 0.000001;
			}
			out /= next;
		}
		return out;
	}

}
