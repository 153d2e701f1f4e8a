/*
 * Runs the live wallpaper. onCreate migrates the stored state when the engine version has changed,
 * unpacks the default assets and registers a local receiver. Each WallpaperEngine wraps an
 * EngineSurfaceView, whose GLSurfaceView thread drives a PrireVoRenderer. Broadcasts reach the
 * latest non-preview engine through the engine field and pass reloads and setting changes down to
 * its renderer. Engine callbacks forward visibility, taps and touches to the view, which is also
 * the renderer's RenderTarget for switching the render mode under a generation count.
 */
package se.prirevo.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import se.prirevo.engine.prirevo.AssetUnpacker;
import se.prirevo.engine.utils.PreferenceUtils;
import se.prirevo.engine.utils.PrireVoHelper;
import se.prirevo.engine.utils.PrireVoLog;

/**
 * Live wallpaper service. The non-preview engine is kept in engine so that local broadcasts can
 * reload it or change its settings.
 */
public class PrireVoWallpaperService extends WallpaperService {
    /**
     * Not cleared when its engine is destroyed, so it can refer to an engine whose surfaceView is
     * null. The null checks in reload and applySetting cover that case.
     */
    private WallpaperEngine engine;

    /**
     * LocalBroadcastManager delivers to this receiver on the main thread.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            PrireVoLog.log("Received new PrireVo intent.");

            // Only the two actions in the filter arrive here, so the action is never null.
            switch(intent.getAction()) {
                case "se.prirevo.SMART_FACE_SET":
                    if(engine != null) {
                        // A missing extra means no forced reload.
                        engine.reload(intent.getBooleanExtra("extraForceReload", false));
                    }
                    break;
                case "se.prirevo.SETTING_CHANGED":
                    // A missing extra gives null, and the broadcast is then ignored.
                    Setting setting = (Setting) intent.getSerializableExtra("extraSetting");
                    if(engine != null && setting != null) {
                        engine.applySetting(setting);
                    }
                    break;
            }
        }
    };

    @Override
    public synchronized void onCreate() {
        super.onCreate();

        // The stored version defaults to 1. Migration runs whenever the versions differ, in either
        // direction, and then the new version is stored so it runs only once.
        int lastUsedEngineVersion = PreferenceUtils.getInt(this, "lastUsedEngineVersion", 1);
        // With 3 stored and a maximum of 5, migration runs from 3 to 5. With 6 stored and a
        // maximum of 5, it also runs.
        if(PrireVoHelper.getMaxVersion() != lastUsedEngineVersion) {
            migrateSettings(lastUsedEngineVersion, PrireVoHelper.getMaxVersion());
            PreferenceUtils.putInt(this, "lastUsedEngineVersion", PrireVoHelper.getMaxVersion());
        }

        // Runs after migration, which deletes the default assets and clears their unpacked flag.
        AssetUnpacker.unpackDefault(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("se.prirevo.SMART_FACE_SET");
        filter.addAction("se.prirevo.SETTING_CHANGED");
        // Local broadcasts reach only this process. Build them with forceReloadIntent and
        // settingChangedIntent.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    public Engine onCreateEngine() {
        // Called for each wallpaper instance, previews included, and each call gets its own engine
        // and GL view.
        return new WallpaperEngine();
    }

    @Override
    public synchronized void onDestroy() {
        super.onDestroy();

        if(receiver != null) {
            // Undoes the registration from onCreate, so the receiver does not outlive the service.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
    }

    /**
     * Must be sent through LocalBroadcastManager. A broadcast sent through the Context does not
     * reach the receiver.
     */
    public static Intent forceReloadIntent(boolean forceReload) {
        Intent intent = new Intent("se.prirevo.SMART_FACE_SET");
        intent.putExtra("extraForceReload", forceReload);
        return intent;
    }

    /**
     * The receiver reads the setting back with getSerializableExtra under the same key.
     */
    public static Intent settingChangedIntent(Setting setting) {
        Intent intent = new Intent("se.prirevo.SETTING_CHANGED");
        intent.putExtra("extraSetting", setting);
        return intent;
    }

    /**
     * Called by each EngineSurfaceView constructor. A subclass can override it to return a
     * renderer of its own.
     */
    protected PrireVoRenderer createRenderer(RenderTarget renderTarget, boolean isPreview) {
        return new PrireVoRenderer(this, renderTarget, isPreview);
    }

    /**
     * Always removes the unpacked default assets so onCreate unpacks them again. The version step
     * runs only when crossing 4: from 2 to 5 it runs, from 5 to 6 it does not.
     */
    private void migrateSettings(int oldEngineVersion, int newEngineVersion) {
        AssetUnpacker.deleteVersion(this, "default");
        // The flag is reset together with the files, so it never claims assets that are gone.
        PreferenceUtils.putBoolean(this, "isDefaultUnpacked", false);

        if (oldEngineVersion < 4 && newEngineVersion >= 4) {
            AssetUnpacker.migrateVersions(this);
        }

        // A missing selection counts as default, which needs no existence check.
        String selectedPrireVo = PreferenceUtils.getString(this, "selectedPrireVo", "default");
        if (selectedPrireVo.equals("default")) {
            return;
        }

        // If the selected face is gone after migration, the default one is selected instead.
        if (!PrireVoHelper.exists(this, selectedPrireVo)) {
            PrireVoHelper.selectPrireVo(this, "default", "default", false);
        }
    }

    /**
     * Each engine owns one GL surface view; preview engines are never stored in engine, so
     * broadcasts reach only the non-preview one.
     */
    private final class WallpaperEngine extends Engine {
        /**
         * Null before onCreate and after onDestroy.
         */
        private EngineSurfaceView surfaceView;

        public void reload(boolean forceReload) {
            if(surfaceView != null) {
                surfaceView.reload(forceReload);
            }
        }

        @Override
        public Bundle onCommand(String action, int x, int y, int z, Bundle extras,
                                boolean resultRequested) {
            // Tap coordinates are in screen space. The super result is still returned.
            if (action.equals("android.wallpaper.tap")) {
                if (surfaceView != null) {
                    surfaceView.onTap(x, y);
                }
            }
            return super.onCommand(action, x, y, z, extras, resultRequested);
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Wallpaper windows take no touches unless asked, and onTouchEvent hands them on.
            setTouchEventsEnabled(true);

            // Created here and nulled in onDestroy, which is why the other callbacks check it for
            // null.
            surfaceView = new EngineSurfaceView(PrireVoWallpaperService.this);
            if(!isPreview()) {
                // A newer non-preview engine replaces the earlier one.
                engine = this;
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // Releases the renderer and ends the GL thread before the reference is dropped, so the
            // thread does not outlive the engine.
            surfaceView.release();
            surfaceView = null;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onTouchEvent(MotionEvent event) {
            if(surfaceView != null) {
                // Touches go to the GL view, which passes them on to the renderer.
                surfaceView.onTouchEvent(event);
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            if(surfaceView != null) {
                // Visibility drives the GL thread's pause and resume, and through them the
                // renderer's pause and resume.
                if(visible) {
                    surfaceView.onResume();
                } else {
                    surfaceView.onPause();
                }
            }
        }

        public void applySetting(Setting setting) {
            if(surfaceView != null) {
                surfaceView.applySetting(setting);
            }
        }

        /**
         * Draws onto the wallpaper's surface, since getHolder returns the engine's holder instead
         * of a window surface.
         */
        private final class EngineSurfaceView extends GLSurfaceView implements RenderTarget {
            /**
             * Created once per view and never replaced. Every call the view forwards goes to it.
             */
            private final PrireVoRenderer renderer;
            /**
             * Starts at 0, so the first nextGeneration returns 1.
             */
            private int generation;

            public EngineSurfaceView(Context context) {
                super(context);

                // Requests an OpenGL ES 3 context and asks to keep it across pauses, so GL
                // resources need not be rebuilt on resume where the device allows it.
                setEGLContextClientVersion(3);
                setPreserveEGLContextOnPause(true);
                // The renderer is told whether this engine is a preview, and it is given this view
                // as its RenderTarget.
                renderer = createRenderer(this, WallpaperEngine.this.isPreview());
                // Comes after setEGLContextClientVersion, which GLSurfaceView accepts only before
                // a renderer is set. It also comes before setRenderMode, which needs the GL thread
                // that setRenderer starts.
                setRenderer(renderer);
                // Renders on demand by default; continuous rendering is set only through
                // updateRenderMode.
                setRenderMode(RENDERMODE_WHEN_DIRTY);
            }

            public void onTap(int x, int y) {
                // Passed on as given, in the screen coordinates from onCommand.
                renderer.onTap(x, y);
            }

            public void release() {
                // The renderer is released first, and only then is the GL thread ended.
                renderer.release();
                // Ends the GL thread, since this view is never placed in a window that would
                // detach it.
                onDetachedFromWindow();
            }

            @Override
            public SurfaceHolder getHolder() {
                // GLSurfaceView adds its surface callbacks to the holder it gets here, so it
                // follows the wallpaper surface as it is created, changed and destroyed.
                return WallpaperEngine.this.getSurfaceHolder();
            }

            @Override
            public void onPause() {
                // The GL thread pauses first, and then the renderer is told.
                super.onPause();
                renderer.pause();
            }

            @Override
            public void onResume() {
                // The GL thread resumes before the renderer is told.
                super.onResume();
                renderer.resume();
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                renderer.handleTouch(event);
                // Reports the event as not consumed.
                return false;
            }

            public void reload(boolean forceReload) {
                renderer.loadPrireVo(forceReload);
            }

            public void applySetting(Setting setting) {
                renderer.applySetting(setting);
            }

            @Override
            public int nextGeneration() {
                // Each call invalidates earlier ones: after 3 and then 4, a request carrying 3 is
                // ignored.
                return ++generation;
            }

            @Override
            public void updateRenderMode(int expected, boolean renderContinuously) {
                // Only the latest generation can change the mode. A current call with
                // renderContinuously false returns to drawing on demand.
                if(generation == expected) {
                    setRenderMode(renderContinuously ? RENDERMODE_CONTINUOUSLY : RENDERMODE_WHEN_DIRTY);
                }
            }
        }
    }
}
