/*
 * Holds a tap's screen position together with the same point mapped into scene coordinates by the
 * given viewport.
 */
package se.prirevo.engine;

import se.prirevo.engine.utils.Vector2f;

public class TapEvent {
    public final Vector2f point;
    public final Vector2f worldPoint;

    public TapEvent(int x, int y, se.prirevo.engine.prirevo.Viewport viewport) {
        point = new Vector2f(x, y);
        worldPoint = viewport.screenToScene(point.x, point.y);
    }
}
