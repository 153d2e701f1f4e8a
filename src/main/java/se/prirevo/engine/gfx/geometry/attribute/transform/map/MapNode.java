package se.prirevo.engine.gfx.geometry.attribute.transform.map;

import se.prirevo.engine.gfx.geometry.attribute.transform.map.node.ExpressionNode;

/**
 * A single node of a value map that has a "position" on the map. Expects a value and outputs another value.
 * 
 * @param <T> The type into and out of the MapNode.
 */
public abstract class MapNode<T> extends ExpressionNode<T>{

	/** Next map node in path */
	public MapNode<T> next;
	/** Position of this node on the map. */
	public final double position;
	/** Weight of this node, which subclasses may apply to the output */
	public float weight;
	
	/** Creates a new map node with the given position and default weight of 1 */
	public MapNode(double p){
		position = p;
		weight = 1;
	}
	
	@Override
	public T evaluate(double seconds) {
		// A child must be attached before evaluate, reset or dispatchInput, since all three read
		// children.get(0).
		return transform(children.get(0).evaluate(seconds));
	}
	
	@Override
	protected int maxChildren() {
		return 1;
	}
	
	/**
	 * Transforms the output of this node based on the output of the first child.
	 * @param childValue Value from child
	 * @return Transformed value
	 */
	protected abstract T transform(T childValue);
	
	@Override
	public void reset() {
		// Segment calls reset when it is released and dispatchInput when it is attached. Both go
		// straight through to the single child.
		children.get(0).reset();
	}
	
	@Override
	public void dispatchInput(Object input) {
		children.get(0).dispatchInput(input);
	}

}
