package se.prirevo.engine.gfx.geometry.attribute.transform.map.node;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * An expression node represents an arithmetic operator, e.g. '-', '*', 'sin'.
 * An expression node has a number of children and a value,
 * and thereby has the power to calculate its value when needed.
 *
 * At the end of the expression chain, the expression has vanished
 * down to a single value, which can be evolved or regulated by exterior forces.
 */
public abstract class ExpressionNode<T> implements ChangeListener
{
    /**
     * Children in attach order; the arithmetic nodes fold them in this order.
     */
    protected List<ExpressionNode<T>> children = new ArrayList<>();
    public boolean changed;
    private ChildListener childListener;
    private ChangeListener listener;

    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Created on first use and cached, so subclasses override createChildListener rather than
     * this.
     */
    public final ChildListener getChildListener() {
        if (this.childListener == null) {
            childListener = createChildListener();
        }
        return childListener;
    }

    protected ChildListener createChildListener() {
        return new ChildListener<T>()
        {
            @Override
            public void onChildAttached(ExpressionNode<T> child) {
                final int max = maxChildren();
                // -1 means unlimited; otherwise the attach that would exceed the limit throws
                // before anything is changed.
                if (max != -1 && children.size() >= max) {
                    throw new IllegalStateException("Node " + ExpressionNode.this.getClass().getName() + " can only have " + max + " children.");
                }
                // The parent becomes the child's listener, so a child's onChanged bubbles up the
                // tree.
                child.setListener(ExpressionNode.this);
                children.add(child);
            }
        };
    }

    /**
     * The children as a list whose add attaches through the child listener, so the limits and
     * the nodes that keep their child apart apply.
     */
    public List<ExpressionNode<T>> getChildren() {
        return new AbstractList<ExpressionNode<T>>() {
            @Override
            public ExpressionNode<T> get(int index) {
                return children.get(index);
            }

            @Override
            public int size() {
                return children.size();
            }

            @Override
            public void add(int index, ExpressionNode<T> child) {
                getChildListener().onChildAttached(child);
            }
        };
    }

    protected int maxChildren() {
        return -1;
    }

    /**
     * Evaluates the operator expression based on given time value.
     */
    public abstract T evaluate(double time);

    public void reset() {
        for (ExpressionNode<T> child : children) {
            child.reset();
        }
    }

    public void dispatchInput(Object data) {
        for (ExpressionNode<T> child : children) {
            child.dispatchInput(data);
        }
    }

    @Override
    public void onChanged() {
        // Read once into a local so a concurrent setListener(null) cannot cause a call on null.
        ChangeListener listener = this.listener;
        if (listener != null) {
            listener.onChanged();
        }
    }
}
