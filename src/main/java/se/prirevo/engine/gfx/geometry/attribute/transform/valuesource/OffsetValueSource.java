package se.prirevo.engine.gfx.geometry.attribute.transform.valuesource;

import android.view.MotionEvent;

import se.prirevo.engine.FrameLoop;
import se.prirevo.engine.TouchEvent;

/**
 * Drives a value between 0 and 1 from horizontal drags. onPointerEvent moves a target by the
 * change in x, and the inner FrameLoop eases offset toward that target each frame until they
 * nearly match. The "offset" binding publishes offset against a range of 1.0.
 */
public class OffsetValueSource extends ValueSource {

    private double offset;
    /**
     * The value drags aim at; clamped to 0..1 on every move.
     */
    private double target;
    /**
     * Remaining distance to target, recomputed by shouldRun before each frame.
     */
    private double velocity;
    private final OffsetAnimator animator = new OffsetAnimator();
    /**
     * The x of the previous pointer event, used to compute each move's delta.
     */
    private float lastValue;

    private class OffsetAnimator extends FrameLoop {
        @Override
        protected boolean shouldRun() {
            // The loop keeps running while offset is more than 0.0005 away from target.
            velocity = target - offset;
            return Math.abs(velocity) > 0.0005;
        }

        @Override
        protected void onFrame(long deltaTime) {
            // Moves 1% of the gap per unit of deltaTime; e.g. offset 0.5, target 1 and deltaTime
            // 16 give 0.5 + 0.5 * 0.01 * 16 = 0.58.
            offset += velocity * 0.01 * deltaTime;
            offset = Math.max(Math.min(offset, 1.0), 0.0);
        }
    }

    OffsetValueSource(double startValue) {
        offset = startValue;
    }

    public void onPointerEvent(TouchEvent event) {
        switch (event.action) {
            case MotionEvent.ACTION_DOWN:
                // A new touch starts from the current offset, so a drag continues from where the
                // animation is.
                target = offset;
                lastValue = event.viewPoint.x;
                break;
            case MotionEvent.ACTION_MOVE:
                float value = event.viewPoint.x;
                float moved = value - lastValue;
                // Dragging right lowers the target.
                target = Math.max(Math.min(target - moved, 1.0), 0.0);
                animator.refresh();
                lastValue = value;
                break;
        }
    }

    @Override
    protected ValueBinding createValue(ValueSourceRequest fieldRequest) {
        switch (fieldRequest.name) {
        case "offset":
            return new ValueBinding(fieldRequest.name) {
                @Override
                public void apply(SampleStore store) {
                    publish(store, offset, 1.0);
                }
            };
        default: throw new TypeNotSupportedException(fieldRequest.name, this);
        }
    }

}
