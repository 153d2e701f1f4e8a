/*
 * Publishes the device gravity vector mapped onto screen axes. onSensorChanged reads the gravity
 * sensor's x and y and swaps or negates them according to the display rotation captured at
 * construction. The results are exposed as "gravityX" and "gravityY" bindings scaled against 9.82.
 * onResume registers the sensor at game rate only when it exists and the source is not active, and
 * onPause unregisters it while active.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.valuesource;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import se.prirevo.engine.utils.PrireVoLog;

public class GravityValueSource extends ValueSource implements SensorEventListener {

    private final SensorManager sensorManager;
    /**
     * Fixed at construction; onSensorChanged picks its axis mapping from this value alone.
     */
    private final int displayRotation;
    /**
     * Screen-axis values in m/s², overwritten whole on each event; they start at 0 until the first
     * reading.
     */
    private double gravityX = 0.0;
    private double gravityY = 0.0;

    GravityValueSource(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        displayRotation = display.getRotation();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // In the natural orientation a phone held upright reports about +9.8 on y, so gravityY is
        // about 9.8 and gravityX about 0; the other cases rotate that mapping in 90 degree steps.
        switch (displayRotation) {
        case Surface.ROTATION_0:
        default:
            // gravityX = -gravity.x
            // gravityY = +gravity.y
            gravityX = -event.values[0];
            gravityY =  event.values[1];
            break;

        case Surface.ROTATION_90:
            // gravityX = +gravity.y
            // gravityY = +gravity.x
            gravityX =  event.values[1];
            gravityY =  event.values[0];
            break;

        case Surface.ROTATION_180:
            // gravityX = +gravity.x
            // gravityY = -gravity.y
            gravityX =  event.values[0];
            gravityY = -event.values[1];
            break;

        case Surface.ROTATION_270:
            // gravityX = -gravity.y
            // gravityY = -gravity.x
            gravityX = -event.values[1];
            gravityY = -event.values[0];
            break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onPause(Context context) {
        if (active) {
            sensorManager.unregisterListener(this);
        }

        super.onPause(context);
    }

    @Override
    public void onResume(Context context) {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        if (sensor == null) {
            PrireVoLog.warn("Unable to find GRAVITY sensor.");
            return;
        }

        if (!active) {
            // The guard on active keeps a second resume from registering the same listener twice.
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }

        super.onResume(context);
    }


    @Override
    protected ValueBinding createValue(ValueSourceRequest fieldRequest) {
        switch (fieldRequest.name) {
        case "gravityY":
            return new ValueBinding(fieldRequest.name) {
                @Override
                public void apply(SampleStore store) {
                    // 9.82 is the full-scale value for both axes, roughly standard gravity.
                    publish(store, gravityY, 9.82);
                }
            };
        case "gravityX":
            return new ValueBinding(fieldRequest.name) {
                @Override
                public void apply(SampleStore store) {
                    publish(store, gravityX, 9.82);
                }
            };
        default: throw new TypeNotSupportedException(fieldRequest.name, this);
        }
    }

}
