/*
 * Base for a shader feature: each subclass supplies vertex and fragment GLSL snippets, a color
 * expression, a texture-unit count and a ShaderNode that binds its uniforms. The suffix keeps GLSL
 * names of several instances apart. setSuffix and assignUnits must run before createNode, because
 * createNode reads the suffix and unit values current at that call.
 */
package se.prirevo.engine.gfx.shader.descriptor.feature;

import java.util.HashSet;
import java.util.Set;

import se.prirevo.engine.gfx.geometry.attribute.AttributeSet;
import se.prirevo.engine.gfx.shader.node.ShaderNode;

public abstract class Feature {
    protected AttributeSet attributes = new AttributeSet();
    protected String suffix;
    protected final ApplyMode mode;

    public Feature(ApplyMode mode) {
        this.mode = mode;
    }

    public AttributeSet getAttributes() {
        return attributes;
    }

    /**
     * Two instances of the same class and mode get the same key, whatever their suffix or
     * attributes.
     */
    public int computeKey() {
        return getClass().getName().hashCode() * 7 + mode.ordinal() * 31;
    }

    public Set<String> getExtensions() {
        return new HashSet<>();
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public abstract String getExpression(boolean withOperator);

    public void assignUnits(int[] units) {}

    public abstract ShaderNode createNode();

    public abstract String getFragmentHeader();

    public abstract String getFragmentBody();

    public abstract int getTextureCount();

    public String getPositionOffset() {
        return "";
    }

    public abstract String getVertexHeader();

    public abstract String getVertexBody();

    public boolean requiresLighting() {
        return false;
    }
}
