/*
 * Base for one full-screen pass of an EffectChain. Subclasses such as LightingEffect implement
 * prepare by calling prepareQuad, which queues a program and a quad mesh with this object as the
 * callback; onReady stores each one and resolves uniform locations against the program. Each
 * frame, run binds the target, calls the subclass's apply and then finish, and the target field
 * carries the bound buffer from bindTarget to finish. Inputs and the target are named buffers
 * looked up in the chain, and uniforms are addressed by the index in which addUniform registered
 * them.
 */
package se.prirevo.engine.gfx.effects;

import android.opengl.GLES20;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import se.prirevo.engine.gfx.BlendMode;
import se.prirevo.engine.gfx.FrameBuffer;
import se.prirevo.engine.gfx.RenderCallback;
import se.prirevo.engine.gfx.RenderContext;
import se.prirevo.engine.gfx.Renderable;
import se.prirevo.engine.gfx.geometry.MeshBuffer;
import se.prirevo.engine.gfx.geometry.Primitive;
import se.prirevo.engine.gfx.geometry.attribute.AttributeSet;
import se.prirevo.engine.gfx.shader.ShaderTask;
import se.prirevo.engine.gfx.shader.program.StaticShaderSource;
import se.prirevo.engine.prirevo.RenderStack;

public abstract class ShaderEffect extends AttributeSet implements RenderCallback {
    /**
     * Vertex shader of the full-screen quad that every pass draws.
     */
    private static final String QUAD_VERTEX_SHADER = "" +
            "#version 300 es\n" +
            "layout (location = 0) in vec4 position;\n" +
            "layout (location = 1) in vec2 uv;\n" +
            "out vec2 vTexCoords;\n" +
            "void main() {\n" +
            "vTexCoords = uv;\n" +
            "gl_Position = position;\n" +
            "}\n";

    /**
     * Maps an input slot to a buffer name; a slot never set yields a null name.
     */
    private SparseArray<String> inputNames = new SparseArray<>();
    private String targetName = "";
    private FrameBuffer target = null;
    protected boolean clearTarget = true;
    protected MeshBuffer mesh = null;
    protected ShaderTask program = null;
    private BlendMode blendMode = BlendMode.ALPHA;
    /**
     * Position in this list is the index the setUniform methods take.
     */
    private List<Uniform> uniforms = new ArrayList<>();

    public ShaderEffect() {
    }

    /**
     * A named uniform whose location stays -1 until link runs; GL ignores uniform calls at
     * location -1, so setting one before the program is ready has no effect.
     */
    public static class Uniform {
        private int location = -1;
        private final String name;

        Uniform(String uniformName) {
            this.name = uniformName;
        }

        void link(ShaderTask shader) {
            this.location = GLES20.glGetUniformLocation(shader.getProgram(), this.name);
        }

        public int getLocation() {
            return this.location;
        }
    }

    public abstract void prepare(RenderContext context);

    public abstract void apply(EffectChain chain, RenderStack stack);

    public void setInputName(int index, String inputName) {
        this.inputNames.put(index, inputName);
    }

    public void setTargetName(String name) {
        this.targetName = name;
    }

    /**
     * Applies the blend mode, then looks the target up among the chain's stored buffers only, with
     * no fallback to the output buffer; when none is found it draws into framebuffer 0, the
     * default framebuffer.
     */
    protected void bindTarget(EffectChain chain, RenderStack stack) {
        BlendMode.apply(this.blendMode);
        this.target = this.getTargetBuffer(chain);
        if (this.target != null) {
            this.target.drawInto(stack, this.clearTarget);
        } else {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
    }

    /**
     * The order matters: apply draws into whatever bindTarget bound, and finish undoes bindTarget
     * according to the target it recorded.
     */
    public void run(EffectChain chain, RenderStack stack) {
        this.bindTarget(chain, stack);
        this.apply(chain, stack);
        this.finish(chain, stack);
    }

    public void setBlendMode(BlendMode blendMode) {
        this.blendMode = blendMode;
    }

    protected void finish(EffectChain chain, RenderStack stack) {
        // Pops the stack's scissor only when bindTarget found a target and called drawInto on it.
        if (target != null) {
            stack.popScissor();
        }
    }

    public void setClearTarget(boolean clearTarget) {
        this.clearTarget = clearTarget;
    }

    /** Queues this pass's fragment shader over the full-screen quad. */
    protected void prepareQuad(RenderContext context, String fragmentShader) {
        context.shaders.enqueue(new StaticShaderSource(QUAD_VERTEX_SHADER, fragmentShader), this);
        context.mesh.request(Primitive.createQuad(), this);
    }

    /** Uses the program and binds input i to texture unit i and to sampler uniform i, for the first count inputs. */
    protected void useProgram(EffectChain chain, int count) {
        GLES20.glUseProgram(program.getProgram());
        for (int i = 0; i < count; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            getBuffer(chain, i).bindTexture();
            setUniformInt(i, i);
        }
    }

    /**
     * A slot never set gives a null name, which the chain resolves to its output buffer when no
     * buffer is stored under null.
     */
    protected FrameBuffer getBuffer(EffectChain chain, int index) {
        return chain.resolveBuffer(this.inputNames.get(index));
    }

    protected FrameBuffer getTargetBuffer(EffectChain chain) {
        return chain.getBuffer(this.targetName);
    }

    public void addUniform(String uniformName) {
        this.uniforms.add(new Uniform(uniformName));
    }

    public void setUniformInt(int index, int value) {
        GLES20.glUniform1i(this.uniforms.get(index).getLocation(), value);
    }

    public void setUniformFloat(int index, float value) {
        GLES20.glUniform1f(this.uniforms.get(index).getLocation(), value);
    }

    public void setUniformVec2(int index, float x, float y) {
        GLES20.glUniform2f(this.uniforms.get(index).getLocation(), x, y);
    }

    public void setUniformVec3(int index, float x, float y, float z) {
        GLES20.glUniform3f(this.uniforms.get(index).getLocation(), x, y, z);
    }

    public void setUniformVec4(int index, float x, float y, float z, float w) {
        GLES20.glUniform4f(this.uniforms.get(index).getLocation(), x, y, z, w);
    }

    @Override
    public void onReady(Renderable renderable, Object data) {
        // The same callback receives both the program and the mesh, told apart by type; any other
        // renderable is ignored.
        if (renderable instanceof ShaderTask) {
            this.program = (ShaderTask) renderable;
            // Uniform locations can only be resolved once the program exists
            for (Uniform uniform : this.uniforms) {
                uniform.link(this.program);
            }
        } else if (renderable instanceof MeshBuffer) {
            this.mesh = (MeshBuffer) renderable;
        }
    }

}
