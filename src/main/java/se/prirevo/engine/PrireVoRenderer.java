/*
 * GLSurfaceView renderer that draws one face at a time and keeps drawing the current face while
 * the next one loads. loadPrireVo reads the selected face name from preferences and creates a
 * pending holder. onDrawFrame promotes the pending holder once tryRender reports it, or drops it
 * if its load failed, then rebuilds camera and projection when dirty before clearing and
 * rendering. Pause, resume, release and input go to the current face under the same lock that
 * guards the swap, and onPrireVoMissing switches the selection to the default face.
 */
package se.prirevo.engine;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import se.prirevo.engine.gfx.BlendMode;
import se.prirevo.engine.gfx.geometry.ColorAttributeSet;
import se.prirevo.engine.prirevo.RenderStack;
import se.prirevo.engine.prirevo.ScreenSize;
import se.prirevo.engine.prirevo.PrireVoHolder;
import se.prirevo.engine.prirevo.resources.ConfigManager;
import se.prirevo.engine.prirevo.resources.ConfigSetting;
import se.prirevo.engine.utils.PreferenceUtils;
import se.prirevo.engine.utils.PrireVoHelper;
import se.prirevo.engine.utils.PrireVoLog;
import se.prirevo.engine.utils.Vector3f;
import se.prirevo.engine.utils.WeatherManager;

/**
 * Implements the app:s main <code>Renderer</code> class. Keeps track of currently active scene,
 * configuration and handles swapping between them.
 */
public class PrireVoRenderer implements GLSurfaceView.Renderer {
    private static final ColorAttributeSet CLEAR_COLOR = new ColorAttributeSet(0.0f, 0.0f, 0.0f, 1.0f);

    /**
     * The camera sits 3 units along −z looking at the origin, with −y as up.
     */
    private static final Vector3f CAMERA_UP = new Vector3f(0, -1, 0);
    private static final Vector3f CAMERA_TARGET = new Vector3f(0, 0, 0);
    public static final Vector3f CAMERA_POSITION = new Vector3f(0, 0, -3);

    private final Context context;
    private final RenderTarget host;
    private final boolean isPreview;
    private final ConfigManager configManager;
    private final ScreenSize screenSize = new ScreenSize();

    /**
     * The current face is drawn while the pending face loads; at most one of each exists, because
     * loadPrireVo destroys an older pending face.
     */
    private PrireVoHolder currentPrireVo, pendingPrireVo;

    /**
     * Set by a surface size change and by a face switch; prepareFrame clears it after camera and
     * projection are rebuilt.
     */
    private boolean dirty = true;
    /**
     * Lets switchPrireVo show a newly switched face only while the renderer is resumed; otherwise
     * resume shows it later.
     */
    private boolean resumed = false;

    private RenderStack renderStack = new RenderStack();

    public PrireVoRenderer(Context context, RenderTarget host, boolean isPreview) {
        this.context = context;
        this.host = host;
        this.configManager = new ConfigManager(context);
        this.isPreview = isPreview;

        WeatherManager.addListener(configManager);
    }

    private void applyProjection() {
        // Relies on currentPrireVo being set; this is reached only from onDrawFrame after that
        // check.
        renderStack.setFrustum(currentPrireVo.getViewport().getBounds());
    }

    private void applyCamera() {
        renderStack.setLookAt(
                CAMERA_POSITION,
                CAMERA_TARGET,
                CAMERA_UP,
                currentPrireVo.getViewport().getScale());
    }

    private void prepareFrame() {
        applyCamera();
        applyProjection();

        dirty = false;
    }

    /**
     * Pauses and destroys the current face and any face still loading, then removes the weather
     * listener added in the constructor.
     */
    public synchronized void release() {
        pause();

        if (currentPrireVo != null) {
            currentPrireVo.destroy();
        }

        if (pendingPrireVo != null) {
            pendingPrireVo.destroy();
        }

        WeatherManager.removeListener(configManager);
    }

    public synchronized void pause() {
        if (currentPrireVo != null) {
            currentPrireVo.hide();
        }

        resumed = false;
    }

    public synchronized void resume() {
        // The configuration is initialized again on each resume, before the current face is shown.
        configManager.initialize(context);
        if (currentPrireVo != null) {
            currentPrireVo.show();
        }
        resumed = true;
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        // Under the lock, because loadPrireVo and release run on other threads. A pending face
        // that failed to load is reported once through onPrireVoChanged and destroyed, and the
        // current face keeps drawing and gets the configuration changes again; with no current
        // face yet, it falls back to the default face as a failed current face does.
        synchronized (this) {
            if (pendingPrireVo != null && pendingPrireVo.tryRender()) {
                if (pendingPrireVo.isLoadFailed()) {
                    onPrireVoChanged(pendingPrireVo.getName());
                    if (currentPrireVo == null) {
                        onPrireVoMissing(pendingPrireVo.getName());
                    }
                    pendingPrireVo.destroy();
                    configManager.setHolder(currentPrireVo);
                    pendingPrireVo = null;
                } else {
                    // switchPrireVo destroys the old face, so the replacement happens in one step
                    // and both faces are never drawn together.
                    switchPrireVo(pendingPrireVo);
                    pendingPrireVo = null;
                }
            }
        }

        PrireVoHolder current = currentPrireVo;
        if (current != null && !current.isDestroyed()) {
            // Camera and projection are rebuilt only when dirty or while the face is still
            // pending; other frames reuse the last ones.
            if (dirty || currentPrireVo.isPending()) {
                if (!currentPrireVo.tryRender()) {
                    // If the face cannot render yet, this frame returns before clearing or drawing
                    // anything.
                    return;
                }

                // A failed load or layout falls back to the default face through
                // onPrireVoMissing.
                if (currentPrireVo.isLoadFailed() || !currentPrireVo.applyPendingLayout()) {
                    onPrireVoMissing(currentPrireVo.getName());
                    return;
                }

                prepareFrame();
            }

            // The scissor covers the whole screen and the clear colour is opaque black, so each
            // frame fully clears colour and depth before the face draws.
            renderStack.pushScissor(new Rect(0, 0, screenSize.getWidth(), screenSize.getHeight()));
            renderStack.pushColor(CLEAR_COLOR);
            GLES20.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
            currentPrireVo.render(renderStack);
            renderStack.popScissor();
            renderStack.popColor();
        }
    }

    @Override
    public synchronized void onSurfaceChanged(GL10 gl10, int width, int height) {
        if (screenSize.setSize(width, height)) {
            // A square surface counts as portrait; for example, 1080×1920 gives PORTRAIT.
            configManager.set(width > height ? ConfigSetting.LANDSCAPE : ConfigSetting.PORTRAIT);
            dirty = true;
        }

        // The first surface change starts the first load, because no face exists before then.
        if (currentPrireVo == null) {
            loadPrireVo(false);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        // Blending is enabled with additive equation and the default blend function for all faces.
        GLES20.glEnable(GLES20.GL_BLEND);

        BlendMode.applyDefault();
        GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
    }

    public synchronized void loadPrireVo(boolean forceReload) {
        // Preview and live rendering read separate preference keys, and both fall back to
        // "default".
        final String target = PreferenceUtils.getString(context, isPreview ? "selectedPreview" : "selectedPrireVo", "default");
        if (!forceReload && currentPrireVo != null && currentPrireVo.getName().equals(target)) {
            PrireVoLog.log("PrireVo: " + target + " is already in use.");
            return;
        }

        // A different target aborts the face still loading; forceReload also replaces one with the
        // same name.
        if (pendingPrireVo != null) {
            if (!forceReload && pendingPrireVo.getName().equals(target)) {
                PrireVoLog.log("PrireVo: " + target + " is already being loaded.");
                return;
            }

            PrireVoLog.log("Aborting load of " + pendingPrireVo.getName());
            pendingPrireVo.destroy();
        }

        pendingPrireVo = new PrireVoHolder(context, host, screenSize, configManager.getMask(), target);
        // Configuration changes go to the loading face; after a failed load, onDrawFrame points
        // them back at the current face.
        configManager.setHolder(pendingPrireVo);
    }

    protected void onPrireVoChanged(String target) {}

    protected void onPrireVoMissing(String target) {
        // The default face is the fallback; when it fails itself there is nothing to fall back to.
        if ("default".equals(target)) {
            return;
        }
        PrireVoHelper.selectPrireVo(context, "default", "default", false);
        host.requestRender();
    }

    public void applySetting(Setting setting) {
        // Not synchronized; it reads the current face once and passes the setting to that
        // snapshot.
        PrireVoHolder current = currentPrireVo;
        if(current != null) {
            current.onSettingChanged(setting);
        }
    }

    public synchronized void handleTouch(MotionEvent event) {
        if(currentPrireVo != null) {
            // Touch coordinates are mapped through the current face's viewport when the event is
            // built.
            currentPrireVo.onTouch(new TouchEvent(event, currentPrireVo.getViewport()));
        }
    }

    public synchronized void onTap(int x, int y) {
        if(currentPrireVo != null) {
            currentPrireVo.onClick(new TapEvent(x, y, currentPrireVo.getViewport()));
        }
    }

    private synchronized void switchPrireVo(PrireVoHolder newTarget) {
        dirty = true;

        if (currentPrireVo != null) {
            currentPrireVo.destroy();
        }

        currentPrireVo = newTarget;

        if (resumed) {
            currentPrireVo.show();
        }
    }
}
