package se.prirevo.engine.gfx;

/**
 * A GPU resource handed to a {@link RenderCallback} once it is ready: a texture, a mesh, a shader
 * task or a shader node. Receivers check its concrete type.
 */
public interface Renderable {
}
