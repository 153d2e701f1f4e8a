package se.prirevo.engine.prirevo.xml.template;

import java.util.Map;

import se.prirevo.engine.prirevo.xml.AttributeValue;

/**
 * A node in a recorded template tree, linked to its parent, its first child (child) and its
 * following sibling (next). A node with a value is a text node.
 */
public class TemplateElement {
    private TemplateElement parent;
    private int visits = 0;
    public final String name;
    public final Map<String, AttributeValue> attributes;
    public final AttributeValue value;

    private TemplateElement next;
    private TemplateElement child;

    TemplateElement(String name, Map<String, AttributeValue> attributes) {
        this.name = name;
        this.attributes = attributes;
        this.value = null;
    }

    TemplateElement(AttributeValue value) {
        this.name = null;
        this.attributes = null;
        this.value = value;
    }

    public void appendChild(TemplateElement child) {
        child.setParent(this);
        if (this.child == null) {
            this.child = child;
        } else {
            this.child.appendNext(child);
        }
    }

    /**
     * Each call advances this node's visit count. Visit 1 reports it as a start tag or text. Visit
     * 2 descends into the first child, or revisits itself at once when it has none. Visit 3
     * reports its end tag. Visit 4 moves to the next sibling or back to the parent, and null means
     * traversal is finished. A fifth visit throws, so reset must run before a replay.
     */
    public TemplateElement visit() {
        visits++;

        switch (visits) {
            case 1: return this; //Caller needs to visit child.
            case 2:
                // A text node is never reported as an end tag. Its second visit moves on at once
                // as an end tag's next visit does: to the next sibling, or back to the parent.
                if (hasValue()) {
                    if (next != null) {
                        return next.visit();
                    }
                    return parent == null ? null : parent.visit();
                }

                return child == null ? visit() : child.visit();
            case 3: return this; //Caller needs to visit next.
            case 4:
                if (next != null) {
                    return next.visit();
                } else if (parent != null) {
                    return parent.visit();
                } else {
                    return null; //Done end of document has been reached.
                }
            default: throw new IllegalStateException("Template Element visited too many times.");
        }
    }

    public void setParent(TemplateElement parent) {
        this.parent = parent;
    }

    public void appendNext(TemplateElement next) {
        if (this.next == null) {
            this.next = next;
        } else {
            this.next.appendNext(next);
        }
    }

    public boolean hasValue() {
        return value != null;
    }

    /**
     * Clears counts for descendants and later siblings only, so it should be called on the root.
     */
    public void reset() {
        visits = 0;
        if (child != null) {
            child.reset();
        }

        if (next != null) {
            next.reset();
        }
    }

    /**
     * Visits 3 and 4 mean the end tag was reached. Text nodes are never open or done.
     */
    public boolean isDone() {
        return !hasValue() && (visits == 3 || visits == 4) ;
    }

    public boolean isOpen() {
        return !hasValue() && (visits == 1 || visits == 2);
    }
}
