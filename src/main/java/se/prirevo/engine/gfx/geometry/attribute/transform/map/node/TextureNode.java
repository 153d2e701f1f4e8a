/*
 * Returns the same texture key for every time value and accepts no children, because maxChildren
 * is zero.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.map.node;

import se.prirevo.engine.gfx.texture.TextureKey;

/**
 * Constant expression node which always returns a specific texture.
 */
public class TextureNode extends ExpressionNode<TextureKey>
{
    private final TextureKey texture;

    public TextureNode(TextureKey texture) {
        this.texture = texture;
    }

    @Override
    public TextureKey evaluate(double time) {
        return texture;
    }

    @Override
    protected int maxChildren() {
        return 0;
    }
}
