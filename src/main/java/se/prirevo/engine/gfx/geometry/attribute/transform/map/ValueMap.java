/*
 * Keeps nodes in a linked list in insertion order and answers evaluate with the value of the
 * segment around a position. Segments are half-open ranges between neighbouring nodes, plus open
 * ends before the first and after the last, built by subclasses through createSegment. The current
 * segment is cached and receives the context and change notifications until another segment
 * replaces it or reset releases it.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.map;

import se.prirevo.engine.gfx.geometry.attribute.transform.map.node.ChangeListener;

/**
 * A map that keeps track of multiple values at different "positions". Values are obtained by calling evaluate with a
 * position; a non-zero period snaps the position down to steps of that length, counted from the first node.
 *
 */
public abstract  class ValueMap<T, S> {

	private enum SegmentRelation{
		BEFORE, INSIDE, AFTER
	}

	protected MapNode<T> first;
	private MapNode<T> last;
	private Segment<T, S> activeSegment;
	private ChangeListener listener;
	private Object context;
	private final double period;

	public ValueMap(Double period){
		// A null period becomes 0, which turns off snapping.
		this.period = period==null?0:period;
	}

	public void setListener(ChangeListener l){
		listener = l;
	}

	/**
	 * Releasing resets the cached segment's nodes, so the next evaluate searches again and
	 * re-sends the context, null unless setContext is called first.
	 */
	public void reset(){
		context = null;
		if(activeSegment!=null){
			activeSegment.release();
			activeSegment = null;
		}
	}

	public boolean hasNodes(){
		return first != null;
	}

	public void setWeight(float weight){
		MapNode<T> nextNode = first;
		while(nextNode != null){
			nextNode.weight = weight;
			nextNode = nextNode.next;
		}
	}

	/**
	 * Nodes are appended unsorted; the segment search assumes ascending positions.
	 */
	public void addNode(MapNode<T> n){
		if(first==null){
			first = n;
			last = n;
		}else{
			last.next = n;
			last = n;
		}
	}

	public S evaluate(double position){
		if(period!=0){
			// The remainder keeps its sign: with first at 0 and period 0.5, 1.3 becomes 1.0 and
			// -0.3 becomes 0. Needs at least one node.
			position -= (position - first.position) % period;
		}
		MapNode<T> previousNode = null;
		MapNode<T> nextNode =  first;
		Segment<T, S> targetSegment = null;

		if(activeSegment != null){ //Use existing segment
			switch(activeSegment.locate(position)){
			case INSIDE:{
				// Inside the cached segment the value comes straight from it, without re-sending
				// the context.
				return activeSegment.valueAt(position);
			}
			case BEFORE:{ //Search from beginning
				break;
			}
			case AFTER:{ //Search from the end of the active segment
				previousNode = activeSegment.end;
				nextNode = activeSegment.end.next;
				break;
			}
			}
			// The old segment is reset and detached before the new one attaches.
			activeSegment.release();
		}
		do{//Look for a new segment
			if(nextNode == null){
				break;
			}else if(position < nextNode.position){
				if(previousNode != null){
					targetSegment = createSegment(previousNode, nextNode);
				}else{
					targetSegment = createSegment(null, nextNode);
				}
				break;
			}
			previousNode = nextNode;
			nextNode = nextNode.next;
		}while(true);
		//Target segment was not found
		if(targetSegment==null){
			// Past the last node the segment starts there and has no end.
			targetSegment = createSegment(previousNode, null);
		}
		activeSegment = targetSegment; //Set new segment as active
		activeSegment.attach(context, listener);
		return targetSegment.valueAt(position);
	}

	public void setContext(Object c){
		context = c;
	}

	public double arcLength(){
		return 0;
	}

	abstract Segment<T, S> createSegment(MapNode<T> start, MapNode<T> end);

	abstract static class Segment<T, S> implements ChangeListener{

		private ChangeListener listener;
		MapNode<T> start, end;

		/**
		 * Each segment becomes its nodes' change listener; changes reach the map's listener only
		 * between attach and release.
		 */
		Segment(MapNode<T> s, MapNode<T> e){
			if(s!=null){
				start = s;
				start.setListener(this);
			}
			if(e!=null){
				end = e;
				end.setListener(this);
			}
		}

		abstract S valueAt(double position);

		@Override
		public void onChanged() {
			if(listener!=null){
				listener.onChanged();
			}
		}

		void release(){
			listener = null;
			if(start!=null){
				start.reset();
			}
			if(end!=null){
				end.reset();
			}
		}

		void attach(Object context, ChangeListener listener){
			this.listener = listener;
			if(start!=null){
				start.dispatchInput(context);
			}
			if(end!=null){
				end.dispatchInput(context);
			}
		}

		SegmentRelation locate(double position){
			if(start==null){
				return position<end.position?SegmentRelation.INSIDE:SegmentRelation.AFTER;
			}else if(end==null){
				return position>=start.position?SegmentRelation.INSIDE:SegmentRelation.BEFORE;
			}else{
				if(position<start.position){
					return SegmentRelation.BEFORE;
				}else if(position >= end.position){
					return SegmentRelation.AFTER;
				}else{
					return SegmentRelation.INSIDE;
				}
			}
		}
	}
}
