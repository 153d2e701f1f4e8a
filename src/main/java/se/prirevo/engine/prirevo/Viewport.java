/*
 * Converts between screen pixels and scene coordinates for one layout. updateViewport copies the
 * size from the shared ScreenSize, rebuilds the bounds as a scene one unit tall whose width
 * follows the aspect ratio, recomputes the scale and sets the GL viewport. setContentSize stores
 * the layout size and recomputes scale and offset. screenToScene and normalize then read these
 * values.
 */
package se.prirevo.engine.prirevo;

import android.graphics.RectF;
import android.opengl.GLES20;

import java.util.Arrays;

import se.prirevo.engine.utils.Vector2f;

public class Viewport {

    // Resolution of the screen, in real pixels
    private int[] viewSize;

    // Size of the content, in scene pixels
    private float[] frustum;

    // Size of the renderable area, in scene pixels
    private RectF bounds;

    // Factor to convert from real to scene pixels
    private float scale;

    // Horizontal offset, in scene pixels
    private float offsetX;

    private ScreenSize screenSize;

    public Viewport(ScreenSize size) {
        this.screenSize = size;

        updateViewport();
    }

    /**
     * Example: view 1080x1920, content 1000x1000 gives frustumRatio 1.92, actualWidth 1920,
     * actualRatio about 1.78 and widthDiff about 0.78; with bounds width 0.5625 this gives offsetX
     * about -0.44. Content narrower than the view gives 0.
     */
    private void updateOffset() {
        if (frustum == null || bounds == null) {
            return;
        }

        float frustumRatio = viewSize[1] / frustum[1];
        float actualWidth = frustum[0] * frustumRatio;
        float actualRatio = actualWidth / viewSize[0];
        float widthDiff = Math.max(actualRatio - 1.0f, 0.0f);

        offsetX = -bounds.width() * widthDiff;
    }

    private void updateBounds() {

        // Top is 0.5 and bottom -0.5, so bounds.height() is -1 and bounds.width() equals the
        // width-to-height ratio.
        float sceneHeight = 0.5f;
        float sceneWidth = viewSize[0] / (float) viewSize[1] * sceneHeight;

        bounds = new RectF(-sceneWidth, sceneHeight, sceneWidth, -sceneHeight);

        updateOffset();
    }

    private void updateScale() {

        if (viewSize == null || frustum == null) {
            return;
        }

        float viewRatio = viewSize[0] / (float) viewSize[1];
        float frustumRatio = frustum[0] / frustum[1];

        // Content narrower than the view, relative to height, is scaled up to fill the width.
        // Example: view 1920x1080, content 1000x1000 gives scaledWidth 1080 and scale about 1.78;
        // otherwise scale stays 1.
        if (frustumRatio < viewRatio) {
            float scaledWidth = viewSize[1] / frustum[1] * frustum[0];

            scale = viewSize[0] / scaledWidth;
        } else {
            scale = 1.0f;
        }
    }

    public boolean setContentSize(float[] contentSize) {

        // The given array itself is kept, not a copy; an equal size skips the updates.
        if (Arrays.equals(contentSize, frustum)) {
            return false;
        }

        frustum = contentSize;

        updateScale();
        updateOffset();

        return true;
    }

    public float[] getContentSize() {
        return frustum;
    }

    public int[] getViewSize() {
        return viewSize;
    }

    public RectF getBounds() {
        return bounds;
    }

    public float getScale() {
        return scale;
    }

    public void updateViewport() {

        // Rebuilds only on the first call or when the ScreenSize differs; glViewport needs a
        // current GL context on the calling thread.
        if (viewSize == null || viewSize[0] != screenSize.getWidth() || viewSize[1] != screenSize.getHeight()) {
            viewSize = new int[]{screenSize.getWidth(), screenSize.getHeight()};

            updateBounds();
            updateScale();

            GLES20.glViewport(0, 0, viewSize[0], viewSize[1]);
        }
    }

    public Vector2f screenToScene(float posX, float posY) {

        if (bounds == null || viewSize == null) {
            return null;
        }

        // Example with scale 1 on a 1080x1920 view: the centre maps to (0, 0), and pixel (0, 0)
        // maps to about (-0.28, -0.5) because bounds.height() is negative.
        float sceneX = ((posX / viewSize[0]) - 0.5f) * bounds.width() / scale;
        float sceneY = ((-posY / viewSize[1]) + 0.5f) * bounds.height() / scale;

        return new Vector2f(sceneX, sceneY);
    }

    public float getOffsetX() {
        return offsetX;
    }

    /**
     * Points on the screen map into 0 to 1 on each axis.
     */
    public Vector2f normalize(float posX, float posY) {

        float normalizedX = posX / viewSize[0];
        float normalizedY = posY / viewSize[1];

        return new Vector2f(normalizedX, normalizedY);
    }
}
