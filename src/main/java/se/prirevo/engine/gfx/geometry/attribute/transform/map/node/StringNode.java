/*
 * Holds a text that evaluate returns regardless of time; setText notifies the change listener only
 * when the text actually differs.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.map.node;

/**
 * String expression node which evaluates to its current text.
 */
public class StringNode extends ExpressionNode<String>
{
    protected String text;

    public StringNode(String text) {
        setText(text);
    }

    @Override
    public String evaluate(double time) {
        return text;
    }

    /**
     * The argument must be non-null; an equal text returns early, so listeners hear only real
     * changes.
     */
    protected void setText(String text) {
        if (text.equals(this.text)) {
            return;
        }
        this.text = text;
        onChanged();
    }

    @Override
    protected int maxChildren() {
        return 0;
    }
}
