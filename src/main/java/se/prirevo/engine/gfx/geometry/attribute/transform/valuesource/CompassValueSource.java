/*
 * Produces a compass heading in degrees from the accelerometer and magnetometer, adjusted for the
 * screen rotation. onSensorChanged stores the latest reading of whichever sensor fired, rebuilds
 * the rotation matrix and orientation from both stored readings, and writes a raw azimuth. The
 * "compass" binding's apply smooths that azimuth and publishes it in the range 0 to 360. onResume
 * registers both sensors only when both exist and the source is not yet active, and onPause
 * unregisters them while active.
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

public class CompassValueSource extends ValueSource implements SensorEventListener {

    private final SensorManager sensorManager;
    private final float[] accelerometerValues = new float[3];
    private final float[] magneticValues = new float[3];
    private final float[] rotationMatrix = new float[9];
    private final float[] orientation = new float[3];
    /**
     * Read once in the constructor, so the azimuth offset follows the rotation the display had at
     * that moment.
     */
    private final int displayRotation;
    private float azimuth = 0.0f;
    /**
     * Low-pass filtered heading, changed only by apply; it may briefly sit outside 0 to 360 while
     * crossing north.
     */
    private float smoothedAzimuth = 0.0f;

    CompassValueSource(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        displayRotation = display.getRotation();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] values = event.values;
        // Any event that is not from the accelerometer is taken as magnetic; onResume registers
        // only these two types.
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            magneticValues[0] = values[0];
            magneticValues[1] = values[1];
            magneticValues[2] = values[2];
        } else {
            accelerometerValues[0] = values[0];
            accelerometerValues[1] = values[1];
            accelerometerValues[2] = values[2];
        }

        // Uses the latest copy of both readings, so until each sensor has fired once the other
        // array is still all zeros; orientation[0] comes back as azimuth in radians between -π and
        // π.
        SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerValues, magneticValues);
        SensorManager.getOrientation(rotationMatrix, orientation);

        // Shifts the heading by the screen rotation, e.g. orientation[0] of -π/2 is -90 degrees,
        // and with ROTATION_90 the result is 0.
        switch (displayRotation) {
        case Surface.ROTATION_90:
            azimuth = (float) Math.toDegrees(orientation[0]) + 90.0f;
            break;
        case Surface.ROTATION_180:
            azimuth = (float) Math.toDegrees(orientation[0]) + 180.0f;
            break;
        case Surface.ROTATION_270:
            azimuth = (float) Math.toDegrees(orientation[0]) - 90.0f;
            break;
        case Surface.ROTATION_0:
        default:
            azimuth = (float) Math.toDegrees(orientation[0]);
            break;
        }
    }

    @Override
    public void onResume(Context context) {
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer == null) {
            PrireVoLog.warn("[Compass] Unable to find ACCELEROMETER sensor.");
            return;
        }

        Sensor magneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (magneticField == null) {
            PrireVoLog.warn("[Compass] Unable to find MAGNETIC_FIELD sensor.");
            return;
        }

        if (!active) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
            sensorManager.registerListener(this, magneticField, SensorManager.SENSOR_DELAY_UI);
        }

        super.onResume(context);
    }

    @Override
    public void onPause(Context context) {
        if (active) {
            sensorManager.unregisterListener(this);
        }

        super.onPause(context);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected ValueBinding createValue(ValueSourceRequest fieldRequest) {
        switch (fieldRequest.name) {
        case "compass":
            return new ValueBinding(fieldRequest.name) {
                @Override
                public void apply(SampleStore store) {
                    // Moves the smoothed value by a full turn when the raw heading crossed north.
                    // For example, azimuth 5 and smoothed 355 give delta -350, so smoothed becomes
                    // -5, then 0.95 * -5 + 0.05 * 5 = -4.5, which the wrap below turns into 355.5.
                    float delta = azimuth - smoothedAzimuth;
                    if (delta < -180.0f) {
                        smoothedAzimuth -= 360.0f;
                    } else if (delta > 180.0f) {
                        smoothedAzimuth += 360.0f;
                    }
                    // Each apply moves 5% of the way toward the raw heading, so how fast it
                    // settles depends on how often apply runs.
                    smoothedAzimuth = smoothedAzimuth * 0.95f + azimuth * 0.05f;
                    // Java % keeps the sign, so 360 is added between two %. For example, -10 becomes
                    // 350, and -430 becomes 290.
                    double result = (smoothedAzimuth % 360.0f + 360.0f) % 360.0f;
                    publish(store, result, 360.0);
                }
            };
        default: throw new TypeNotSupportedException(fieldRequest.name, this);
        }
    }

}
