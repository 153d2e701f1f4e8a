/*
 * Shader source built from fixed vertex and fragment text.
 */
package se.prirevo.engine.gfx.shader.program;

import java.util.Objects;

public class StaticShaderSource extends ShaderSource {

    private final String vertexSource;
    private final String fragmentSource;

    public StaticShaderSource(String vertexSource, String fragmentSource) {
        this.vertexSource = vertexSource;
        this.fragmentSource = fragmentSource;
    }

    @Override
    public int getKey() {
        // Equal text pairs give the same key, so ShaderManager compiles them once and shares the
        // program.
        return Objects.hash(vertexSource, fragmentSource);
    }

    @Override
    public String getFragmentSource() {
        return fragmentSource;
    }

    @Override
    public String getVertexSource() {
        return vertexSource;
    }
}
