/*
 * Captures a MotionEvent's action and its position as scene coordinates and as a point normalized
 * by the viewport. Only action can be changed after construction.
 */
package se.prirevo.engine;

import android.view.MotionEvent;

import se.prirevo.engine.utils.Vector2f;

public class TouchEvent {
    public int action;
    public final Vector2f worldPoint;
    public final Vector2f viewPoint;

    public TouchEvent(MotionEvent event, se.prirevo.engine.prirevo.Viewport viewport) {
        action = event.getAction();
        worldPoint = viewport.screenToScene(event.getX(), event.getY());
        viewPoint = viewport.normalize(event.getX(), event.getY());
    }
}
