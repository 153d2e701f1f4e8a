package se.prirevo.engine.gfx.geometry.attribute.transform.map.node;

/**
 *	 Will evaluate the floor of it's input.
 *
 */
public class FloorNode extends ExpressionNode<Double>{

	@Override
	public Double evaluate(double seconds) {
		// Rounds toward negative infinity, so -1.5 becomes -2.
		return Math.floor(children.get(0).evaluate(seconds));
	}
	
	@Override
	protected int maxChildren() {
		return 1;
	}

}
