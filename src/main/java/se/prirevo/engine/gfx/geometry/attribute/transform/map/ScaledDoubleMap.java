package se.prirevo.engine.gfx.geometry.attribute.transform.map;

/**
 * A numerical node that is multiplied by its weight before output.
 *
 */
public class ScaledDoubleMap extends MapNode<Double>{

	public ScaledDoubleMap(double p){
		super(p);
	}

	@Override
	protected Double transform(Double value) {
		return value * weight;
	}

}
