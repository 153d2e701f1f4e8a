/*
 * Numeric value map whose segments blend the outputs of their two bounding nodes into a Float.
 * ValueMap picks the segment and createSegment gives it this map's interpolation type; arcLength
 * totals how far the output moves from the first node up to position 1.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.map;

import se.prirevo.engine.gfx.geometry.attribute.transform.transformer.InterpolationType;

/**
 * A numeric ValueMap that can use different interpolation strategies.
 *
 */
public class InterpolatedValueMap extends ValueMap<Double, Float>{

	private static class InterpolatingSegment extends Segment<Double, Float>{

		private final InterpolationType interpolation;

		InterpolatingSegment(InterpolationType t, MapNode<Double> start, MapNode<Double> end){
			super(start, end);
			interpolation = t;
		}

		@Override
		Float valueAt(double p) {
			// With only one bounding node, before the first node or after the last, that node's
			// value is held.
			if(start==null){
				return (float) end.evaluate(p).doubleValue();
			}else if(end==null){
				return (float) start.evaluate(p).doubleValue();
			}else{
				switch(interpolation){
				case LINEAR:{
					// Weights fall linearly from 1 to 0 across the segment; start 2 at 0 and end 4
					// at 1 give, at p 0.25, 2*0.75 + 4*0.25 = 2.5.
					return (float) (start.evaluate(p) * (1 + (start.position-p)/(end.position-start.position)) + end.evaluate(p) * (1 + (p-end.position)/(end.position-start.position)));
				}
				// Any other interpolation type holds the start value.
				default:{
					return (float) start.evaluate(p).doubleValue();
				}
				}
			}
		}

	}

	private final InterpolationType interpolation;

	public InterpolatedValueMap(InterpolationType interpolation, Double period){
		super(period);
		this.interpolation = interpolation;
	}

	@Override
	public double arcLength(){
		MapNode<Double> current = first;
		double startPos = current.position;
		double sum = 0;
		while(true){
			double endPos = current.next==null?1:current.next.position;
			if(endPos>startPos){ //If there is anything to work with
				// With the node's changed flag set, differences between samples 0.01 apart are
				// added; otherwise only the two endpoints count.
				if(current.changed){//Arc length is approximated in small steps
					double position = startPos;
					double value = evaluate(position).floatValue();
					double newValue;
					while(position<=endPos){
						position += 0.01;
						newValue = evaluate(position).floatValue();
						sum += Math.abs(newValue-value);
						value = newValue;
					}
				}else{//Arc length is simply the difference between the values at start and end position
					sum += Math.abs(evaluate(endPos).floatValue() - evaluate(startPos).floatValue());
				}
			}

			current = current.next;
			// The walk stops once a segment ends at 1, which includes the last node, whose end is
			// taken as 1.
			if(!(endPos<1)){
				break;
			}else{
				startPos = endPos;
			}
		}
		return (float) sum;
	}

	@Override
	Segment<Double, Float> createSegment(MapNode<Double> start, MapNode<Double> end) {
		return new InterpolatingSegment(interpolation, start, end);
	}



}
