package se.prirevo.engine.gfx.shader.program;

/**
 * Describes a shader source code.
 *
 */
public abstract class ShaderSource {

    /**
     * ShaderManager compiles one program per key and reuses it, so sources that produce the same
     * code must return the same key.
     */
    public abstract int getKey();

    public abstract String getFragmentSource();

    public abstract String getVertexSource();

}
