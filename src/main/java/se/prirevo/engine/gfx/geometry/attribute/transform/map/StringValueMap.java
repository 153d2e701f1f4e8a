/*
 * Step-wise string map: each segment outputs its start node's string, so a value holds until the
 * next node's position.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.map;

/**
 * Like TextureValueMap, StringValueMap just returns the start or end value.
 *
 */
public class StringValueMap extends ValueMap<String, String>{

	private static class StringSegment extends Segment<String, String>{

		StringSegment(MapNode<String> start, MapNode<String> end) {
			super(start, end);
		}

		@Override
		String valueAt(double position) {
			// Only positions before the first node lack a start node; they use the first node's
			// value.
			if(start==null){
				return end.evaluate(position);
			}else{
				return start.evaluate(position);
			}
		}

	}

	public StringValueMap(Double period){
		super(period);
	}

	@Override
	Segment<String, String> createSegment(MapNode<String> start, MapNode<String> end) {
		return new StringSegment(start, end);
	}

}
