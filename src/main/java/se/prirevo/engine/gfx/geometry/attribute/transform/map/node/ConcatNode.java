/*
 * Joins the children's string outputs in child order; no children yields an empty string, and a
 * null output appears as "null".
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.map.node;

import java.util.Iterator;

/**
 * Concatenates strings from several child nodes
 * 
 *
 */
public class ConcatNode extends ExpressionNode<String>{

	@Override
	public String evaluate(double seconds) {
		Iterator<ExpressionNode<String>> i = children.iterator();
		StringBuilder builder = new StringBuilder(children.size());
		while(i.hasNext()){
			builder.append(i.next().evaluate(seconds));
		}
		return builder.toString();
	}

}
