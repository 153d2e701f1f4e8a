package se.prirevo.engine.gfx.geometry.attribute.transform.map;

import se.prirevo.engine.gfx.texture.TextureKey;

/**
 * An identity map for texture input.
 *
 */
public class TextureIdentityMap extends MapNode<TextureKey>{

	/**
	 * Identity map for texture nodes
	 * @param p Position
	 */
	public TextureIdentityMap(double p){
		super(p);
	}
	
	/**
	 * Called with each value that passes through this node.
	 * @param texture
	 */
	protected TextureKey passThrough(TextureKey texture){
		return texture;
	}
	
	@Override
	protected TextureKey transform(TextureKey key) {
		passThrough(key);
		return key;
	}

}
