package se.prirevo.engine.gfx.geometry.attribute.transform.map;

/**
 * An identity map for strings.
 *
 */
public class StringIdentityMap extends MapNode<String>{

	public StringIdentityMap(double p){
		super(p);
	}
	
	/**
	 * Called with each value that passes through this node.
	 * @param string
	 */
	protected String passThrough(String string){
		return string;
	}
	
	@Override
	protected String transform(String value) {
		passThrough(value);
		return value;
	}

}
