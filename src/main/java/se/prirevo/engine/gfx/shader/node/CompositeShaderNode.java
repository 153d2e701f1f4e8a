/*
 * Groups shader nodes so that they attach, resize and set uniforms as one, and tells its own owner
 * when it and all of its children are ready. Each child is attached with this node as its owner,
 * so a child's ready report comes back through onReady, which runs the combined readiness check
 * again. applyLayoutSize reaches both this node and its children, while applyUniforms reaches only
 * the children.
 */
package se.prirevo.engine.gfx.shader.node;

import java.util.ArrayList;
import java.util.List;

import se.prirevo.engine.gfx.Renderable;
import se.prirevo.engine.gfx.RenderCallback;
import se.prirevo.engine.gfx.geometry.attribute.AttributeSet;
import se.prirevo.engine.gfx.texture.TextureManager;
import se.prirevo.engine.prirevo.RenderStack;

public class CompositeShaderNode extends ShaderNode implements RenderCallback {

    /**
     * Children are kept in the order they were added, which is the order they are attached, sized
     * and given uniforms.
     */
    private final List<ShaderNode> children = new ArrayList<>();

    public CompositeShaderNode(String baseName, AttributeSet attributes) {
        super(baseName, attributes);
    }

    public void addChild(ShaderNode node) {
        children.add(node);
    }

    @Override
    protected boolean isReady() {
        // Any node that is not ready, this one or a child, makes the whole group not ready.
        if (!super.isReady()) {
            return false;
        }
        for (ShaderNode child : children) {
            if (!child.isReady()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void attach(TextureManager textureManager, RenderCallback owner) {
        // Children report to this node, which tells the owner once it and every child are ready.
        for (ShaderNode child : children) {
            // While children attach, this node's owner has not been set yet, so any early child
            // onReady reaches notifyOwner with a null owner and goes no further.
            child.attach(textureManager, this);
        }
        // Runs last so that its single readiness check covers every child that is already ready.
        super.attach(textureManager, owner);
    }

    @Override
    public void applyLayoutSize(float[] size) {
        super.applyLayoutSize(size);
        for (ShaderNode child : children) {
            child.applyLayoutSize(size);
        }
    }

    @Override
    public void applyUniforms(int program, RenderStack renderStack) {
        for (ShaderNode child : children) {
            // No super call is needed here because the base method is empty.
            child.applyUniforms(program, renderStack);
        }
    }

    @Override
    public void onReady(Renderable renderable, Object extra) {
        // Any child's ready report runs the full check again, so the owner is told only when every
        // child is ready.
        notifyOwner();
    }
}
