/*
 * Drives one prirevo from loading through display and input. The constructor starts a background
 * manifest load. onManifestLoaded keeps the manifest and starts a layout load, whose background
 * step wires the loaded data into a new SwitchEventManager and TransformManager. onLayoutLoaded
 * parks these in the pending fields, and a later applyPendingLayout call retires the active scene
 * and renderer and promotes the pending ones. reloadLayout cancels any running layout load and
 * starts a new one, with the loading, loadFailed, ready, visible and destroyed flags shared across
 * these paths. Touches and taps on the active layout become named scene events and launches.
 */
package se.prirevo.engine.prirevo;

import android.content.Context;
import android.os.AsyncTask;
import android.view.MotionEvent;

import se.prirevo.engine.TapEvent;
import se.prirevo.engine.Setting;
import se.prirevo.engine.RenderTarget;
import se.prirevo.engine.TouchEvent;
import se.prirevo.engine.gfx.geometry.attribute.transform.SwitchEventManager;
import se.prirevo.engine.gfx.geometry.attribute.transform.TransformManager;
import se.prirevo.engine.gfx.geometry.attribute.transform.UpdateListener;
import se.prirevo.engine.gfx.geometry.attribute.transform.condition.EventCondition;
import se.prirevo.engine.gfx.geometry.attribute.transform.condition.StateMachine;
import se.prirevo.engine.gfx.geometry.attribute.transform.condition.SwitchEventType;
import se.prirevo.engine.gfx.geometry.attribute.transform.transformer.AnimationAttribute;
import se.prirevo.engine.gfx.geometry.attribute.transform.transformer.ValueTransformer;
import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.custom.CustomValueSource;
import se.prirevo.engine.gfx.geometry.GeometryNode;
import se.prirevo.engine.gfx.geometry.PendingLoader;
import se.prirevo.engine.gfx.RenderContext;
import se.prirevo.engine.gfx.shader.ShaderManager;
import se.prirevo.engine.gfx.texture.TextureManager;
import se.prirevo.engine.prirevo.cache.ResourceCache;
import se.prirevo.engine.utils.PrireVoHelper;
import se.prirevo.engine.utils.PrireVoLog;
import se.prirevo.engine.utils.Vector2f;

/**
 * Owns one prirevo and loads it in two steps: first the manifest, then the layout. Each layout
 * is built off the main thread into pending fields, and applyPendingLayout later swaps it in as
 * the active one.
 */
public class PrireVoHolder implements UpdateListener {

    // Loaded manifest, checked before a layout is reloaded
    private ResourceCache manifest;

    // Currently active layout containing rendering data
    private PrireVoData layout;

    // Next layout, made active by applyPendingLayout
    private PrireVoData pendingLayout;

    // Resource manager for textures
    private TextureManager textureManager;

    // Resource manager for shaders
    private ShaderManager shaderManager;

    // Event manager for processing of interactions and events
    private SwitchEventManager activeScene;

    // Pending event manager, to be set as active when load is complete
    private SwitchEventManager pendingScene;

    // Object level manager
    private TransformManager activeRenderer;

    // Pending object level manager
    private TransformManager pendingRenderer;

    // Screen size management
    private final Viewport viewport;

    // Context associated to the prirevo
    private final Context context;

    // View holding the prirevo, used for rendering.
    private final RenderTarget view;

    // Pending resources, released when the pending layout is applied
    private PendingLoader pendingLoader;

    // Asynchronously loads objects and builds them to later be assigned a
    // renderer.
    private AsyncTask<Void, Void, LoadResult> loadTask;

    /**
     * Set by show and cleared by hide; applyPendingLayout starts a newly applied layout only while
     * it is true.
     */
    private boolean visible = false;
    /**
     * Set once by destroy and never cleared; show, applyPendingLayout, reloadLayout, onTouch and
     * both load callbacks return early once it is set.
     */
    private boolean destroyed = false;
    /**
     * True from the start of a manifest or layout load until its callback runs; tryRender returns
     * false for that whole time.
     */
    private boolean loading = false;
    /**
     * Set when the manifest or layout load yields null, and cleared whenever a new load starts.
     */
    private boolean loadFailed = false;
    /**
     * True once applyPendingLayout has swapped in a layout; onLayoutLoaded sets it back to false
     * for each new result or failure, so the next applyPendingLayout call acts again.
     */
    private boolean ready = false;

    // Current value of the launch on click setting
    private boolean launchOnClick;

    // Last detected touch
    private TouchEvent lastTouch;

    // Active geometry that a finger is contacting OR hovering over
    private GeometryNode hoveredObject = null;

    // Config mask that selects the layout to load and its values
    private int selectedConfig;

    // Name of the prirevo
    private final String name;

    /**
     * Carries the three objects built in the background task to onPostExecute, so they reach
     * onLayoutLoaded together.
     */
    private class LoadResult {
        public final PrireVoData layout;
        final SwitchEventManager scene;
        final TransformManager renderer;

        LoadResult(PrireVoData layout, SwitchEventManager scene, TransformManager renderer) {
            this.layout = layout;
            this.scene = scene;
            this.renderer = renderer;
        }
    }

    /**
     * startManifestLoad runs last, after the managers that the later layout load needs have been
     * created.
     */
    public PrireVoHolder(Context context, RenderTarget view, ScreenSize size, int selectedConfig,
                           String name) {

        PrireVoLog.info("Loading PrireVo: " + name);

        this.context = context;
        this.view = view;
        this.selectedConfig = selectedConfig;

        this.name = name;
        this.viewport = new Viewport(size);

        // Read once here and refreshed only through onSettingChanged.
        launchOnClick = PrireVoHelper.isClickable(context);
        textureManager = new TextureManager();
        pendingLoader = new PendingLoader();
        shaderManager = new ShaderManager(textureManager);

        startManifestLoad();
    }

    private void startManifestLoad() {

        loading = true;
        loadFailed = false;

        // The manifest task is not stored in loadTask, so neither reloadLayout nor destroy cancels
        // it; onManifestLoaded checks destroyed itself instead.
        new AsyncTask<Void, Void, ResourceCache>() {

            @Override
            protected ResourceCache doInBackground(Void... params) {
                // Runs off the main thread; a null result is treated as failure by
                // onManifestLoaded.
                return PrireVoLoader.loadManifest(context, name);
            }

            @Override
            protected void onPostExecute(ResourceCache manifest) {
                onManifestLoaded(manifest);
            }
        }.execute();
    }

    private void startLayoutLoad() {

        loading = true;
        loadFailed = false;

        // Kept in loadTask so reloadLayout and destroy can cancel it, and so onLayoutLoaded can
        // tell a stale result from the current one.
        loadTask = new AsyncTask<Void, Void, LoadResult>() {

            @Override
            protected LoadResult doInBackground(Void... params) {

                // Shader, texture and pending-loader state is captured before the new layout is
                // built; applyPendingLayout ends these with discardSnapshot and the two release
                // calls once the new layout is active.
                shaderManager.saveSnapshot();
                textureManager.suspend();
                pendingLoader.snapshot();

                // The manifest and selectedConfig decide what is loaded; null becomes a failed
                // load in onLayoutLoaded.
                PrireVoData result = PrireVoLoader.loadPrireVo(context, name, manifest, selectedConfig);

                if (result == null) {
                    return null;
                }

                // The content size must be set before the applyScreen calls below, so transformers
                // see the scale and offset of the new layout.
                viewport.setContentSize(result.getSize());

                SwitchEventManager scene = new SwitchEventManager(context);

                // Event conditions act as filters on the new scene.
                for (EventCondition condition : result.getEventConditions()) {
                    scene.addFilter(condition);
                }

                // Each state machine reports to the scene and also receives its events as a sink.
                for (StateMachine stateMachine : result.getStateMachines()) {
                    stateMachine.setListener(scene);
                    scene.addSink(stateMachine);
                }

                TransformManager renderer = new TransformManager(context, view, result.getSampleStore());

                // Custom sources are wired to the scene, as listener and sink, and to the
                // renderer.
                for (CustomValueSource customSource : result.getValueSources()) {
                    customSource.setListener(scene);
                    scene.addSink(customSource);
                    renderer.addCustomSource(customSource);
                }

                for (ValueTransformer transformer : result.getTransformers()) {
                    // Only transformers that accept the viewport are attached to the renderer; the
                    // rest still get loadTexture below.
                    if (transformer.applyScreen(viewport)) {

                        // Animations fire their events into the new scene.
                        if (transformer instanceof AnimationAttribute) {
                            ((AnimationAttribute) transformer).setEventSink(scene);
                        }

                        renderer.attach(transformer);
                    }
                }

                // Only the layout height, size[1], is passed to the render context.
                RenderContext ctx = new RenderContext(shaderManager, textureManager, pendingLoader,
                        result.getSize()[1]);

                result.getOwner().setRenderContext(ctx);

                // Runs for every transformer, including ones that applyScreen rejected.
                for (ValueTransformer transformer : result.getTransformers()) {
                    transformer.loadTexture(textureManager);
                }

                return new LoadResult(result, scene, renderer);
            }

            @Override
            protected void onPostExecute(LoadResult result) {

                // A result that arrives after destroy is dropped.
                if (destroyed) {
                    return;
                }

                // Passing the task lets onLayoutLoaded ignore results from a task that has since
                // been replaced.
                onLayoutLoaded(result, this);
            }
        };
        loadTask.execute();
    }

    /**
     * Before any layout is applied, the scene, renderer and managers are skipped here;
     * applyPendingLayout starts them when it runs while visible.
     */
    public synchronized void show() {

        if (destroyed) {
            return;
        }

        if (activeRenderer != null) {
            activeRenderer.start();
        }

        if (activeScene != null) {
            activeScene.startAll();
            activeScene.fire(SwitchEventType.ON_PRIREVO_VISIBLE);
        }

        if (textureManager != null) {
            textureManager.reloadTextures();
        }

        // Each manager type of the active layout is initialized with the context on every show.
        if (layout != null) {
            for (UpdatableManagerType type : layout.getManagers()) {
                type.getManager().initialize(context);
            }
        }

        visible = true;
    }

    // Makes the pending layout the active one
    public synchronized boolean applyPendingLayout() {

        if (destroyed) {
            return false;
        }

        // Already applied: repeated calls return true without swapping again.
        if (ready) {
            return true;
        }

        // Nothing is pending while a load runs or after one failed; the active layout, if any,
        // stays.
        if (pendingLayout == null) {
            return layout != null;
        }

        // The old scene is reset and the old renderer disposed before the pending ones replace
        // them.
        if (activeScene != null) {
            activeScene.reset();
        }

        if (activeRenderer != null) {
            activeRenderer.dispose();
        }

        // Pending fields are cleared after the swap, so a later call finds nothing pending.
        activeScene = pendingScene;
        activeRenderer = pendingRenderer;
        layout = pendingLayout;
        pendingScene = null;
        pendingRenderer = null;
        pendingLayout = null;

        // The new layout size, a fresh generation level from the view and the current view size
        // are pushed to the shared managers before anything starts.
        shaderManager.setLayoutSize(layout.getSize());
        activeRenderer.setLevel(view.nextGeneration());
        textureManager.setViewport(viewport.getViewSize());

        // While hidden, starting is left to show(). Here ON_PRIREVO_SET is always fired before
        // ON_PRIREVO_VISIBLE.
        if (visible) {
            activeRenderer.start();
            activeScene.startAll();
            activeScene.fire(SwitchEventType.ON_PRIREVO_SET);
            activeScene.fire(SwitchEventType.ON_PRIREVO_VISIBLE);
            textureManager.reloadTextures();

            for (UpdatableManagerType type : layout.getManagers()) {
                type.getManager().initialize(context);
            }
        }

        // The snapshots taken by the background load are ended only now, after the swap.
        shaderManager.discardSnapshot();
        textureManager.release();
        pendingLoader.release();

        // Stays true until onLayoutLoaded delivers the next result or failure.
        ready = true;

        return true;
    }

    public Viewport getViewport() {
        return viewport;
    }

    public String getName() {
        return name;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * True at first, while loading, after a failed load, and while a loaded layout waits for
     * applyPendingLayout.
     */
    public boolean isPending() {
        return !ready;
    }

    /**
     * Returns false during any load; otherwise it sets up the maximum texture size, advances
     * pending shader, texture and loader work, and asks the view for another frame while any of it
     * is unfinished.
     */
    public boolean tryRender() {

        if (loading) {
            return false;
        }

        textureManager.initMaxTextureSize();

        if (!isReadyToRender(true)) {
            view.requestRender();
            return false;
        }

        return true;
    }

    /**
     * useContext is passed on to tryFinishLoad; tryRender passes true and render passes false.
     */
    private boolean isReadyToRender(boolean useContext) {

        boolean nextShader = shaderManager.compileNext();
        boolean nextTexture = textureManager.tryFinishLoad(useContext);
        boolean loaderComplete = pendingLoader.flush();

        // Uses & rather than && so all three calls run every time, even when an earlier one
        // reports unfinished work.
        return nextShader & nextTexture & loaderComplete;
    }

    public boolean isLoadFailed() {
        return loadFailed;
    }

    /**
     * destroyed is set first so callbacks arriving later return early; the layout task is
     * cancelled, and the scenes, shader and texture managers and renderers are released and set to
     * null.
     */
    public synchronized void destroy() {

        destroyed = true;

        if (loadTask != null) {
            // cancel(true) may interrupt the background thread, and AsyncTask skips onPostExecute
            // for a cancelled task.
            loadTask.cancel(true);
            loadTask = null;
        }

        if (activeScene != null) {
            activeScene.reset();
            activeScene = null;
        }

        if (pendingScene != null) {
            pendingScene.reset();
            pendingScene = null;
        }

        if (shaderManager != null) {
            shaderManager.clear();
            shaderManager = null;
        }

        if (textureManager != null) {
            textureManager.shutdown();
            textureManager = null;
        }

        if (activeRenderer != null) {
            activeRenderer.dispose();
            activeRenderer = null;
        }

        if (pendingRenderer != null) {
            pendingRenderer.dispose();
            pendingRenderer = null;
        }
    }

    /**
     * ON_PRIREVO_HIDDEN is fired while the scene is still running, and only then is it stopped.
     */
    public synchronized void hide() {

        // Cleared first, so a layout applied while hidden is not started.
        visible = false;

        if (activeScene != null) {
            activeScene.fire(SwitchEventType.ON_PRIREVO_HIDDEN);
            activeScene.stopAll();
        }

        // The renderer is paused, not disposed, so show can start it again.
        if (activeRenderer != null) {
            activeRenderer.pause();
        }
    }

    /**
     * A reload happens only if the manifest contains the config, the current layout tracks it as a
     * flag, or the screen was resized.
     */
    public synchronized void reloadLayout(int config, boolean wasResized) {

        boolean fileFound;

        // Don't load anything if the manifest hasn't loaded yet
        if (destroyed || manifest == null) {
            return;
        }

        // True when the manifest contains this config.
        fileFound = manifest.contains(config);

        // True when the active layout tracks this config as a flag it depends on.
        boolean setFlagFound = layout != null && layout.hasFlag(config);

        // The config is stored even when no reload follows, so a later resize loads this config.
        selectedConfig = config;

        // Example: a config absent from the manifest and not tracked, with no resize, returns here
        // with only selectedConfig changed.
        if (!fileFound && !setFlagFound && !wasResized) {
            return;
        }

        // A running load is cancelled and forgotten, so even a result it still delivers fails the
        // loadTask check in onLayoutLoaded.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // A loaded but not yet applied layout is dropped together with its renderer.
        if (pendingLayout != null) {
            pendingLayout = null;
            pendingRenderer.dispose();
            pendingRenderer = null;
        }

        // The viewport takes the new screen size before the load starts, so the load's applyScreen
        // calls use it.
        if (wasResized) {
            viewport.updateViewport();
        }

        // ready keeps its value until the new result arrives, so applyPendingLayout keeps
        // returning true for the current layout meanwhile.
        startLayoutLoad();
    }

    public synchronized void onSettingChanged(Setting setting) {

        // Only LAUNCH_ON_CLICK is handled; any other setting is logged as an error and ignored.
        switch (setting) {
            case LAUNCH_ON_CLICK:
                launchOnClick = PrireVoHelper.isClickable(context);
                break;

            default:
                PrireVoLog.error("Unknown Setting: " + setting);
        }
    }

    /**
     * Each event goes first to the whole-face target "PrireVo" and then to the touched object,
     * if it has a name.
     */
    public synchronized void onTouch(TouchEvent e) {

        // Don't respond to touch if the active renderer hasn't been created
        if (destroyed || activeRenderer == null || activeScene == null) {
            return;
        }

        // The renderer receives every event, before any named event is dispatched.
        activeRenderer.setEngineEvent(e);

        // found is null when no node is under the point, and objectName is also null when the node
        // has no name.
        GeometryNode found = layout.getOwner().pickNode(e.worldPoint);
        String objectName = found == null ? null : found.getName();

        // Handle touching and dragging
        switch (e.action) {

            // The whole-face target gets the event first, then the touched named object; this
            // touch becomes the reference for the next move.
            case MotionEvent.ACTION_DOWN:
                activeScene.handle(SwitchEventType.ON_TOUCH_DOWN, "PrireVo");

                if (objectName != null) {
                    activeScene.handle(SwitchEventType.ON_TOUCH_DOWN, objectName);
                }

                lastTouch = e;
                break;

            case MotionEvent.ACTION_MOVE:

                // Handle swipes and sliding hovering
                if (lastTouch != null) {
                    // The swipe is measured from the previous event, not from the down point,
                    // since lastTouch is replaced on each move. Example: last (0.10, 0.20), now
                    // (0.12, 0.20) gives (0.02, 0), a right swipe.
                    Vector2f swipe = new Vector2f(e.worldPoint.x - lastTouch.worldPoint.x,
                            e.worldPoint.y - lastTouch.worldPoint.y);

                    dispatchSwipe(swipe, "PrireVo");
                    // Hover changes are handled with the same swipe vector.
                    updateHover(found, swipe);
                }

                lastTouch = e;
                break;

            case MotionEvent.ACTION_UP:
                activeScene.handle(SwitchEventType.ON_TOUCH_UP, "PrireVo");

                if (objectName != null) {
                    activeScene.handle(SwitchEventType.ON_TOUCH_UP, objectName);
                }

                // Cleared so that a move arriving without a new down produces no swipe.
                lastTouch = null;
                break;
        }

        // Updated for every action, including ones the switch ignores, so updateHover compares
        // against the node seen by the last event.
        hoveredObject = found;
    }

    /**
     * Not synchronized; the tapped node, if any, is launched with the current launchOnClick value.
     */
    public void onClick(TapEvent tap) {

        // No layout has been applied yet
        if (layout == null) {
            return;
        }

        GeometryNode clicked = layout.getOwner().pickNode(tap.worldPoint);

        if (clicked != null) {
            clicked.launch(launchOnClick);
        }
    }

    /**
     * Expects an applied layout, since layout is used without a null check. Pending loading is
     * advanced on each frame, and while it is unfinished another frame is requested after drawing.
     */
    public void render(RenderStack stack) {

        // Check if the renderer is ready before rendering
        boolean notReady = !isReadyToRender(false);

        stack.setLayout(layout);
        // The model matrix is pushed here and popped after drawing, so the owner's transforms do
        // not carry over to later drawing on the stack.
        stack.pushMatrix(stack.getModelMatrix());

        layout.getOwner().render(stack);
        layout.getOwner().draw(stack);

        stack.popMatrix();

        if (notReady) {
            view.requestRender();
        }
    }

    /**
     * Called by the renderer once onLayoutLoaded registers this holder as its update listener; it
     * applies dirty state on the active layout's owner.
     */
    @Override
    public void onUpdate() {
        layout.getOwner().applyDirty();
    }

    /**
     * Example: moving from named node A to named node B sends A the swipe then ON_TOUCH_UP, and B
     * ON_TOUCH_DOWN then the swipe; staying on one node sends only the swipe.
     */
    private void updateHover(GeometryNode node, Vector2f swipe) {

        if (hoveredObject != node) {
            if (hoveredObject != null) {
                String name = hoveredObject.getName();

                if (name != null) {

                    dispatchSwipe(swipe, name);

                    activeScene.handle(SwitchEventType.ON_TOUCH_UP, name);
                }
            }

            if (node != null) {
                String name = node.getName();

                if (name != null) {
                    activeScene.handle(SwitchEventType.ON_TOUCH_DOWN, name);

                    dispatchSwipe(swipe, name);
                }
            }
        } else if (node != null) {
            dispatchSwipe(swipe, node.getName());
        }
    }

    private void dispatchSwipe(Vector2f swipe, String name) {

        // Each axis is checked on its own against a dead zone of 0.005 world units, so a diagonal
        // move fires two events; negative y gives up and positive y gives down. Example: (0.01,
        // -0.002) fires only ON_SWIPE_RIGHT, while (0.01, 0.01) fires right and down.
        if (swipe.x < -0.005f) {
            activeScene.handle(SwitchEventType.ON_SWIPE_LEFT, name);
        } else if (swipe.x > 0.005f) {
            activeScene.handle(SwitchEventType.ON_SWIPE_RIGHT, name);
        }

        if (swipe.y < -0.005f) {
            activeScene.handle(SwitchEventType.ON_SWIPE_UP, name);
        } else if (swipe.y > 0.005f) {
            activeScene.handle(SwitchEventType.ON_SWIPE_DOWN, name);
        }
    }

    /**
     * Runs on the main thread from onPostExecute.
     */
    synchronized private void onManifestLoaded(ResourceCache manifest) {

        if (destroyed) {
            return;
        }

        // A null manifest ends loading as failed and requests a frame; no layout load follows.
        if (manifest == null) {
            loadFailed = true;
            loading = false;

            PrireVoLog.error("Failed to load manifest.");

            view.requestRender();

            return;
        }

        // Stored before the layout load starts; reloadLayout does nothing until it is set.
        this.manifest = manifest;

        startLayoutLoad();
    }

    synchronized private void onLayoutLoaded(LoadResult result, AsyncTask task) {

        // Results from a task that reloadLayout replaced or destroy cleared are ignored.
        if (task != loadTask) {
            return;
        }

        // On failure any active layout stays in place; only the flags change.
        if (result == null) {
            PrireVoLog.error("Failed to load layout.");

            loadTask = null;
            loadFailed = true;
            loading = false;
            ready = false;

            view.requestRender();

            return;
        }

        // The holder receives update callbacks from the new renderer.
        result.renderer.setUpdateListener(this);

        // Stored as pending; ready becomes false so the next applyPendingLayout call swaps them
        // in.
        pendingScene = result.scene;
        pendingRenderer = result.renderer;
        pendingLayout = result.layout;
        loadTask = null;
        loading = false;
        ready = false;

        view.requestRender();
    }
}
