/*
 * Collects attributes in a singly linked FIFO and commits them in enqueue order; runAll walks the
 * list using tail as its cursor, then empties the queue for reuse.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform;

import se.prirevo.engine.gfx.geometry.attribute.Attribute;

public class ActionQueue
{
	private class Node
	{
		public Attribute action;
		public Node next;
	}
	
	private Node head, tail;
	
	public void enqueue(Attribute action)
	{
		final Node node = new Node();
		node.action = action;
		
		if(head == null)
		{
			head = node;
			tail = node;
		}
		else
		{
			tail.next = node;
			tail = node;
		}
	}
	
	public void runAll()
	{
		tail = head;
		
		while(tail != null)
		{
			tail.action.commit();
			tail = tail.next;
		}
		
		head = null;
		tail = null;
	}
}
