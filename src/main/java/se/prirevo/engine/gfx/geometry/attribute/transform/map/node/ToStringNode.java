/*
 * Formats the value of a single numeric child as text via NumberText.formatNumber. The digit count
 * defaults to 0 and the decimal count to 2 when null is passed.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.map.node;

import java.util.Queue;

import se.prirevo.engine.gfx.geometry.NumberText;

/**
 * Special expression node which only takes one child expression as source for converting a float to a string.
 */
public class ToStringNode extends ExpressionNode<String>
{
    private final int digits;
    private final int decimals;
    private ExpressionNode<Double> child;

    public ToStringNode(Integer digits, Integer decimals) {
        this.digits = digits != null ? digits : 0;
        this.decimals = decimals != null ? decimals : 2;
    }

    /**
     * Replaces the base listener: the child goes into its own field rather than the children list.
     * The one-child limit is therefore checked here, and this node's reset, dispatchInput and
     * change notices do not involve the child.
     */
    @Override
    protected ChildListener createChildListener() {
        return new ChildListener<Double>()
        {
            @Override
            public void onChildAttached(ExpressionNode<Double> child) {
                if (ToStringNode.this.child != null) {
                    throw new IllegalStateException("ToStringNode can only have one child.");
                }
                ToStringNode.this.child = child;
            }
        };
    }

    /**
     * A child must be attached before this is called.
     */
    @Override
    public String evaluate(double time) {
        Queue<Character> queue = NumberText.formatNumber(child.evaluate(time).floatValue(), digits, decimals);
        StringBuilder sb = new StringBuilder(queue.size());
        while (!queue.isEmpty()) {
            sb.append(queue.poll());
        }
        return sb.toString();
    }

    @Override
    protected int maxChildren() {
        return 1;
    }
}
