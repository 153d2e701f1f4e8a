/*
 * Callback through which a node takes in a newly attached child.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.map.node;

public interface ChildListener<T>
{
    void onChildAttached(ExpressionNode<T> child);
}
