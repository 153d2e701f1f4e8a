/*
 * Reads one text field of a calendar event whose index comes from a single numeric child on each
 * evaluation, truncated to an integer, so 2.9 selects event 2.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.map.node;

import se.prirevo.engine.utils.calendar.CalendarEvent;
import se.prirevo.engine.utils.calendar.CalendarEventManager;

/**
 * Reads properties from calendar event, placed at the provided index.
 *
 */
public class CalendarAttributeNode extends ExpressionNode<String>{

	private final String attribute;
	private ExpressionNode<Double> child;
	
	public CalendarAttributeNode(String attribute){
		this.attribute = attribute;
	}
	
	@Override
	protected ChildListener createChildListener(){
		// The child is captured as it is attached; attaching a second one throws.
		return new ChildListener<Double>() {

			@Override
			public void onChildAttached(ExpressionNode<Double> child) {
				if(CalendarAttributeNode.this.child!=null){
					throw new IllegalStateException("CalendarEventNode can only have one child.");
				}else{
					CalendarAttributeNode.this.child = child;
				}
			}
		};
	}
	
	@Override
	public String evaluate(double seconds) {
		Integer index = child.evaluate(seconds).intValue();
		// Events are looked up through the shared CalendarEventManager instance.
		CalendarEvent event = CalendarEventManager.getInstance().getEventAt(index);
		// The attribute name is only checked here, so an unknown name fails on the first evaluate,
		// not at construction.
		switch(attribute){
		case "title":
			return event.getTitle();
		case "accountDisplayName":
			return event.getAccountName();
		case "startTime":
			return event.getStartTime();
		case "endTime":
			return event.getEndTime();
		case "startDate":
			return event.getStartDay();
		case "endDate":
			return event.getEndDay();
		case "location":
			return event.getLocation();
		default:
			throw new IllegalStateException("Unknown attribute: " + attribute);
		}
	}

	@Override
	protected int maxChildren() {
		return 1;
	}
	
}
