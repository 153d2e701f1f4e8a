package se.prirevo.engine.gfx.geometry.attribute.transform.map.node;

/**
 * Takes its value from the dispatched input, multiplied by a factor.
 *
 */
public class ScaleNode extends ConstantNode{

	private double factor;
	
	public ScaleNode(double factor){
		super(0.0);
		this.factor = factor;
	}
	
	public ScaleNode(){
		super(0.0);
		factor = 1;
	}
	
	@Override
	protected int maxChildren() {
		return 0;
	}
	
	@Override
	public void dispatchInput(Object contextItem) {
		// Input must be a Float or Double, otherwise a ClassCastException is thrown. A factor of 3
		// turns 2.0 into 6.0.
		value = (contextItem instanceof Float?((Float)contextItem).doubleValue():((Double)contextItem).doubleValue())*factor;
	}

}
