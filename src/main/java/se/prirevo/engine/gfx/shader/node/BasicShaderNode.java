/*
 * Concrete shader node with only the base behaviour: always ready and sets no uniforms.
 */
package se.prirevo.engine.gfx.shader.node;

import se.prirevo.engine.gfx.geometry.attribute.AttributeSet;

public class BasicShaderNode extends ShaderNode {

    public BasicShaderNode(String baseName, AttributeSet attributes) {
        super(baseName, attributes);
    }
}
