/*
 * Widens line geometry in the vertex stage: it declares per-vertex thickness and line-normal
 * attributes and adds normal times thickness to the position. It contributes no fragment code, no
 * textures and no color expression, and its node is a plain BasicShaderNode.
 */
package se.prirevo.engine.gfx.shader.descriptor.feature;

import se.prirevo.engine.gfx.shader.node.BasicShaderNode;
import se.prirevo.engine.gfx.shader.node.ShaderNode;

public class LineFeature extends Feature {
    public LineFeature(ApplyMode mode) {
        super(mode);
    }

    @Override
    public ShaderNode createNode() {
        return new BasicShaderNode(suffix, attributes);
    }

    @Override
    public String getPositionOffset() {
        // The leading " + " lets offsets from several features be concatenated into one sum.
        return " + (aLineNormal" + suffix + " * aThickness" + suffix + ")";
    }

    @Override
    public String getFragmentHeader() {
        return "";
    }

    @Override
    public String getExpression(boolean withOperator) {
        return "";
    }

    @Override
    public String getFragmentBody() {
        return "";
    }

    @Override
    public int getTextureCount() {
        return 0;
    }

    @Override
    public String getVertexHeader() {
        return "attribute float aThickness" + suffix + ";\nattribute vec3 aLineNormal" + suffix +
               ";\n";
    }

    @Override
    public String getVertexBody() {
        return "";
    }
}
