package se.prirevo.engine.gfx.geometry.attribute.transform.map.node;

/**
 * Will evaluate the cosine of it's input.
 *
 */
public class CosNode extends ExpressionNode<Double>{

	@Override
	public Double evaluate(double seconds) {
		// Input is taken in radians, as Math.cos expects.
		return Math.cos(children.get(0).evaluate(seconds));
	}
	
	@Override
	protected int maxChildren() {
		return 1;
	}

}
