/*
 * Compiles OpenGL ES programs from shader sources and gives each caller a ShaderTask bound to the
 * program for its source key. enqueue either binds the new task at once or parks it and queues the
 * source once per key. compileNext compiles one queued source per call and binds every task
 * waiting on that key. saveSnapshot and discardSnapshot bracket a reload, and programs not
 * requested again in between are deleted.
 */
package se.prirevo.engine.gfx.shader;

import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import se.prirevo.engine.gfx.RenderCallback;
import se.prirevo.engine.gfx.shader.program.FeatureShaderSource;
import se.prirevo.engine.gfx.shader.program.ShaderSource;
import se.prirevo.engine.gfx.texture.TextureManager;
import se.prirevo.engine.utils.PrireVoLog;

import static android.opengl.GLES20.*;

/**
 * Manages all shaders/renderables.
 *
 */
public class ShaderManager {

    /**
     * Last size given to setLayoutSize; tasks bound later get it in flushPending. Null until the
     * first call.
     */
    private float[] layoutSize;
    /**
     * Program id per source key; a missing key reads as 0, which the code treats as not yet
     * compiled.
     */
    private final SparseIntArray programs = new SparseIntArray();
    /**
     * Tasks already bound to each key's program, filled by flushPending and reached by
     * setLayoutSize.
     */
    private final SparseArray<List<ShaderTask>> shaders = new SparseArray<>();

    private final Queue<ShaderSource> pendingSources = new LinkedList<>();
    /**
     * Keys present in pendingSources, so a source is queued at most once per key however many
     * tasks ask for it.
     */
    private final Set<Integer> queuedKeys = new HashSet<>();
    /**
     * Tasks created by enqueue that still wait for their key's program.
     */
    private final SparseArray<Queue<ShaderTask>> pendingShaders = new SparseArray<>();
    /**
     * Copy of programs from saveSnapshot; enqueue removes each key it sees, so the keys left at
     * discardSnapshot are those nobody asked for since.
     */
    private SparseIntArray snapshot;
    private final TextureManager textures;

    public ShaderManager(TextureManager textures) {
        this.textures = textures;
    }

    /**
     * Pushes the layout size to every bound task and keeps it for tasks bound later.
     */
    public void setLayoutSize(float[] size) {
        layoutSize = size;

        for (int i = 0; i < shaders.size(); i++) {
            List<ShaderTask> shaders = this.shaders.valueAt(i);
            for (ShaderTask shader : shaders) {
                shader.setLayoutSize(size);
            }
        }
    }

    public synchronized void clear() {
        pendingSources.clear();
        queuedKeys.clear();
        pendingShaders.clear();
        shaders.clear();

        // Every GL program is deleted, so program ids held by earlier tasks no longer refer to
        // these programs.
        for (int i = 0; i < programs.size(); i++) {
            glDeleteProgram(programs.valueAt(i));
        }
        programs.clear();
    }

    public synchronized void saveSnapshot() {
        // Take a quick snapshot
        snapshot = programs.clone();
    }

    /**
     * Compiles at most one queued source per call and returns true once the queue is empty, so
     * callers repeat it until true. It needs the thread's current GL context, and a failed compile
     * or link throws ShaderCompileException out of here.
     */
    public synchronized boolean compileNext() {
        if (!pendingSources.isEmpty()) {
            ShaderSource source = pendingSources.poll();
            compileProgram(source);
            final int key = source.getKey();
            queuedKeys.remove(key);
            flushPending(key);
        }
        return pendingSources.isEmpty();
    }

    /**
     * Deletes the program and bound task list of each key still in the snapshot; saveSnapshot must
     * have run first.
     */
    public synchronized void discardSnapshot() {
        for (int i = 0; i < snapshot.size(); i++) {
            final int key = snapshot.keyAt(i);
            glDeleteProgram(snapshot.get(key));
            programs.delete(key);
            shaders.delete(key);
        }
        snapshot = null;
    }

    private void checkCompiled(int shaderId) {
        int[] compiled = new int[1];
        glGetShaderiv(shaderId, GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            final String log = glGetShaderInfoLog(shaderId);
            PrireVoLog.error(log);
            throw new ShaderCompileException("Could not compile shader: " + log);
        }
    }

    /**
     * Always creates a new task: fresh feature nodes for a FeatureShaderSource, otherwise a
     * DirectShaderTask. If the program exists the task is bound before returning, so a
     * DirectShaderTask calls its listener during this call.
     */
    public synchronized void enqueue(ShaderSource source, RenderCallback listener) {
        final int key = source.getKey();
        if (snapshot != null) {
            // The key is in use again, so discardSnapshot must keep its program.
            snapshot.delete(key);
        }
        Queue<ShaderTask> pendingShaders = this.pendingShaders.get(key);
        if (pendingShaders == null) {
            pendingShaders = new LinkedList<>();
            this.pendingShaders.put(key, pendingShaders);
        }
        ShaderTask shader;
        if (source instanceof FeatureShaderSource) {
            shader = new FeatureShaderTask((FeatureShaderSource) source);
        } else {
            shader = new DirectShaderTask();
        }
        shader.setListener(listener);

        pendingShaders.add(shader);

        if (programs.get(key) != 0) {
            // Already compiled, bind it
            flushPending(key);
        } else if (!queuedKeys.contains(key)) {
            pendingSources.add(source);
            queuedKeys.add(key);
        }
    }

    /**
     * Compiles vertex then fragment shader and links them, throwing on the first failure. After
     * linking, the shader objects are detached and deleted, and the program id is stored under the
     * source key.
     */
    private void compileProgram(ShaderSource source) {
        final int program = glCreateProgram();
        final int vertexShader = glCreateShader(GL_VERTEX_SHADER);
        final int fragmentShader = glCreateShader(GL_FRAGMENT_SHADER);

        glShaderSource(vertexShader, source.getVertexSource());
        glCompileShader(vertexShader);
        checkCompiled(vertexShader);
        glAttachShader(program, vertexShader);

        glShaderSource(fragmentShader, source.getFragmentSource());
        glCompileShader(fragmentShader);
        checkCompiled(fragmentShader);
        glAttachShader(program, fragmentShader);

        glLinkProgram(program);

        int[] linkStatus = new int[1];
        glGetProgramiv(program, GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] == 0) {
            final String error = glGetProgramInfoLog(program);
            PrireVoLog.error(error);
            throw new ShaderCompileException("Could not complete program: " + error);
        }

        glDetachShader(program, vertexShader);
        glDetachShader(program, fragmentShader);
        glDeleteShader(vertexShader);
        glDeleteShader(fragmentShader);

        programs.put(source.getKey(), program);
    }

    /**
     * Removes the key's waiting queue first, then binds each task in order, gives it the last
     * layout size if one was set, and moves it to the bound list. Does nothing when no task waits
     * on the key.
     */
    private void flushPending(int key) {
        final Queue<ShaderTask> shaders = pendingShaders.get(key);
        pendingShaders.remove(key);
        if (shaders != null) {
            final int program = programs.get(key);

            List<ShaderTask> flushed = this.shaders.get(key);
            if (flushed == null) {
                flushed = new ArrayList<>();
                this.shaders.put(key, flushed);
            }

            ShaderTask shader;
            while ((shader = shaders.poll()) != null) {
                // Bind this state
                shader.bind(program, textures);
                // Set current layout size
                final float[] size = this.layoutSize;
                if (size != null) {
                    shader.setLayoutSize(size);
                }
                flushed.add(shader);
            }
        }
    }

    class ShaderCompileException extends RuntimeException {
        public ShaderCompileException(String msg) {
            super(msg);
        }
    }
}
