/*
 * Step-wise texture map: between two nodes the earlier node's texture key is output until the
 * later node's position is reached.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.map;

import se.prirevo.engine.gfx.texture.TextureKey;

/**
 * A basic ValueMap for textures that just returns the start or end value.
 *
 */
public class TextureValueMap extends ValueMap<TextureKey, TextureKey>{
	
	private static class TextureSegment extends Segment<TextureKey, TextureKey>{
		
		TextureSegment(MapNode<TextureKey> start, MapNode<TextureKey> end){
			super(start, end);
		}

		@Override
		TextureKey valueAt(double position) {
			// Before the first node there is no start node, so the first node's texture is shown
			// early.
			if(start==null){
				return end.evaluate(position);
			}else{
				return start.evaluate(position);
			}
		}

	}

	public TextureValueMap(Double period){
		super(period);
	}

	@Override
	Segment<TextureKey, TextureKey> createSegment(MapNode<TextureKey> start, MapNode<TextureKey> end) {
		return new TextureSegment(start, end);
	}

	
	
}
