package se.prirevo.engine.gfx.geometry.attribute.transform.map.node;

import se.prirevo.engine.gfx.geometry.attribute.FloatAttribute;
import se.prirevo.engine.gfx.geometry.attribute.transform.map.ScaledDoubleMap;

/**
 * Outputs the attribute's value divided by the weight of the scale map.
 *
 */
public class DurationNode extends ExpressionNode<Double>{

	private FloatAttribute attribute;
	private ScaledDoubleMap scaleMap;
	//Computed on input; evaluate returns it for any time
	private Double cachedValue;
	
	public DurationNode(FloatAttribute attr, ScaledDoubleMap map){
		attribute = attr;
		scaleMap = map;
	}
	
	@Override
	public void dispatchInput(Object contextItem) {
		super.dispatchInput(contextItem);
		// Computed once per dispatched input. A weight of 0.5 and an output of 3 give 6, while a
		// weight of 0 gives an infinite or NaN value.
		cachedValue = attribute.getOutput().doubleValue() * (1f/scaleMap.weight);
	}
	
	@Override
	public Double evaluate(double seconds) {
		// Returns null until the first dispatchInput.
		return cachedValue;
	}
	
	@Override
	protected int maxChildren() {
		return 0;
	}

}
