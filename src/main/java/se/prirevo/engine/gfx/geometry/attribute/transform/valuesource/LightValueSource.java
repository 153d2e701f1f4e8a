/*
 * Publishes the ambient light level as the "light" binding, scaled against the light sensor's
 * maximum range. The sensor and its range are looked up once in the constructor; each sensor event
 * overwrites the stored level, which apply then publishes. Registration at normal rate happens in
 * onResume only when a sensor exists and the source is not active, and onPause unregisters while
 * active.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.valuesource;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import se.prirevo.engine.utils.PrireVoLog;

public class LightValueSource extends ValueSource implements SensorEventListener {

    private final SensorManager sensorManager;
    private final Sensor lightSensor;
    /**
     * Stays 0 when the device has no light sensor.
     */
    private float maxRange = 0.0f;
    private float lightLevel = 0.0f;

    LightValueSource(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // May be null; onResume checks this before registering.
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (lightSensor != null) {
            maxRange = lightSensor.getMaximumRange();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only the first value is used, the illuminance reported by the light sensor.
        lightLevel = event.values[0];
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
        // Without a sensor it returns before super.onResume, so nothing is registered.
        if (lightSensor == null) {
            PrireVoLog.warn("Unable to find LIGHT sensor.");
            return;
        }

        if (!active) {
            sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        super.onResume(context);
    }

    @Override
    protected ValueBinding createValue(ValueSourceRequest fieldRequest) {
        switch (fieldRequest.name) {
        case "light":
            return new ValueBinding(fieldRequest.name) {
                @Override
                public void apply(SampleStore store) {
                    publish(store, lightLevel, maxRange);
                }
            };
        default: throw new TypeNotSupportedException(fieldRequest.name, this);
        }
    }

}
