/*
 * Batches nodes that share one texture and scales them so the texture's pixel size maps to world
 * units. The unit size comes from the render context and the texture from the TEXTURE attribute's
 * published value. Once both are present, the base scale is rebuilt, pushed to every node and the
 * position buffer is rebuilt.
 */
package se.prirevo.engine.gfx.geometry;

import se.prirevo.engine.gfx.RenderContext;
import se.prirevo.engine.gfx.geometry.attribute.AttributeType;
import se.prirevo.engine.gfx.geometry.attribute.TextureAttribute;
import se.prirevo.engine.gfx.texture.GlTexture;
import se.prirevo.engine.utils.Vector3f;

public class TexturedGeometry<T extends GeometryNode> extends GeometryBatch<T> {

    /**
     * -1 and null mark values not yet known; rebuildBaseScale does nothing until both are set.
     */
    private float unitSize = -1f;
    private GlTexture texture = null;
    private Vector3f baseScale = new Vector3f(1f);

    public TexturedGeometry() {
        putTexture(new TextureAttribute(AttributeType.TEXTURE, null));
    }

    // Recomputes the texture scale once both the unit size and the texture are known.
    private void rebuildBaseScale() {
        if (unitSize <= 0f || texture == null) {
            return;
        }
        // Example: a 256 by 128 texture with unit size 64 gives a scale of 4, 2, 1.
        baseScale = new Vector3f(texture.width / unitSize, texture.height / unitSize, 1f);
        for (T node : nodes) {
            node.setBaseScale(baseScale);
        }
        rebuildPositionBuffer();
    }

    @Override
    public void setRenderContext(RenderContext context) {
        super.setRenderContext(context);
        // The render context's unit size is taken before the texture binder is
        // attached.
        unitSize = context.unitSize;
        rebuildBaseScale();
        TextureAttribute attr = getTexture(AttributeType.TEXTURE);
        attr.setBinder(context.texture);
    }

    @Override
    protected void addNode(T node) {
        node.setBaseScale(baseScale);
        super.addNode(node);
    }

    @Override
    public void onTextureChanged(AttributeType type, GlTexture value) {
        super.onTextureChanged(type, value);
        texture = value;
        rebuildBaseScale();
    }
}
