package se.prirevo.engine.gfx.shader;

import java.util.List;

import se.prirevo.engine.gfx.Renderable;
import se.prirevo.engine.gfx.shader.node.ShaderNode;
import se.prirevo.engine.gfx.shader.program.FeatureShaderSource;
import se.prirevo.engine.gfx.texture.TextureManager;
import se.prirevo.engine.prirevo.RenderStack;

/**
 * Feature shader with storage for all the various resources of the feature.
 *
 */
public class FeatureShaderTask extends ShaderTask {

    /**
     * One node per feature, created fresh for this task by createNodes.
     */
    private final List<ShaderNode> features;
    /**
     * Callbacks still expected before the task is ready; starts at one per feature.
     */
    private int pendingCount;

    public FeatureShaderTask(FeatureShaderSource source) {
        features = source.createNodes();
        pendingCount = features.size();
    }

    @Override
    public void bind(int program, TextureManager textures) {
        super.bind(program, textures);

        // With no features nothing would call back, so notify at once.
        if (pendingCount == 0) {
            notifyListener();
        } else {
            for (ShaderNode f : features) {
                f.attach(textures, this);
            }
        }
    }

    /**
     * Called back by the features. The listener is notified once, when the count reaches zero;
     * later callbacks push it below zero without notifying again.
     */
    @Override
    public void onReady(Renderable object, Object data) {
        pendingCount--;
        if (pendingCount == 0) {
            notifyListener();
        }
    }

    @Override
    public void setLayoutSize(float[] size) {
        for (ShaderNode f : features) {
            f.applyLayoutSize(size);
        }
    }

    @Override
    public void applyTo(RenderStack r) {
        for (ShaderNode f : features) {
            f.applyUniforms(program, r);
        }
    }

    /**
     * Returns getBaseName of the first feature node of the given class, or null if none matches.
     */
    public String findFeatureName(Class searchedClass) {
        for (ShaderNode feature : features) {
            if (searchedClass.isInstance(feature)) {
                return feature.getBaseName();
            }
        }
        return null;
    }
}
