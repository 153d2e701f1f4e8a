/*
 * Cross-fades two textures with GLSL mix, sampling both at the same vTexCoords and weighting them
 * by the delta uniform. The runtime node and the uniform names come from BlendFeature, and only
 * the expression is written here.
 */
package se.prirevo.engine.gfx.shader.descriptor.feature.blend;

import se.prirevo.engine.gfx.shader.descriptor.feature.ApplyMode;
import se.prirevo.engine.gfx.shader.node.ShaderNode;

public class MixFeature extends BlendFeature {

    public MixFeature(ApplyMode applyMode) {
        super(applyMode);
    }

    @Override
    public String getExpression(boolean withPrefix) {
        // mix gives first*(1-delta) + second*delta, so delta 0.25 gives 75% of the first texture
        // and 25% of the second.
        return (withPrefix ? ShaderStrings.PREFIX : "") + "mix( texture2D( " + texture0Name() + ", " + "vTexCoords), texture2D( " + texture1Name() + ", " + "vTexCoords), " + deltaUniformName() + ")";
    }

    @Override
    public ShaderNode createNode() {
        // Units are copied from the current fields, so assignUnits must run first.
        return new BlendFeature.TextureBlendNode(suffix, attributes,
                unit0, unit1);
    }

    @Override
    public String getFragmentBody() {
        return "";
    }

    @Override
    public String getVertexHeader() {
        return "";
    }

    @Override
    public String getVertexBody() {
        return "";
    }
}
