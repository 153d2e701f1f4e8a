/*
 * Base node that carries a shader feature's runtime values: it copies the given attributes into
 * itself and keeps the base name used to build uniform names. attach records the owner and tells
 * it at once if the node is already ready. Subclasses call notifyOwner again whenever their
 * readiness may have changed. The owner can be called more than once, because every notifyOwner
 * call made while the node is ready calls it again.
 */
package se.prirevo.engine.gfx.shader.node;

import se.prirevo.engine.gfx.Renderable;
import se.prirevo.engine.gfx.RenderCallback;
import se.prirevo.engine.gfx.geometry.attribute.AttributeSet;
import se.prirevo.engine.gfx.texture.TextureManager;
import se.prirevo.engine.prirevo.RenderStack;

public class ShaderNode extends AttributeSet implements Renderable {

    protected String baseName;

    protected RenderCallback owner;

    public ShaderNode(String baseName, AttributeSet attributes) {
        this.baseName = baseName;
        // The node works on its own copy of the attribute values, so later reads come from this
        // node and not from the source set.
        attributes.copyTo(this);
    }

    public void attach(TextureManager textureManager, RenderCallback owner) {
        this.owner = owner;
        notifyOwner();
    }

    protected final void notifyOwner() {
        // Before attach the owner is null, so readiness changes before attach go to no one.
        if (owner != null && isReady()) {
            owner.onReady(this, null);
        }
    }

    public String getBaseName() {
        return baseName;
    }

    public void applyUniforms(int program, RenderStack renderStack) {
    }

    public void applyLayoutSize(float[] size) {

    }

    protected boolean isReady() {
        return true;
    }
}
