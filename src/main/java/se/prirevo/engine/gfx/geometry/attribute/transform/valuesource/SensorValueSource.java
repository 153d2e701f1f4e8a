/*
 * Publishes linear acceleration from the device sensor, together with a smoothed "spring" vector.
 * The sensor callback overwrites the acceleration vector and its magnitude. Each update first runs
 * the bindings through the base class and then moves the spring toward the acceleration, so the
 * bindings publish the spring from the previous update. onResume registers the listener and resets
 * all state only when inactive, and onPause unregisters it only when active.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.valuesource;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import se.prirevo.engine.utils.Vector3f;

public class SensorValueSource extends ValueSource implements SensorEventListener {
    private float acceleration = 0f;
    private Vector3f accelerationVector = new Vector3f(0, 0, 0);
    private float spring = 0f;
    private Vector3f springVector = new Vector3f(0, 0, 0);
    /**
     * Used to measure the time between updates for the spring step.
     */
    private long lastTime = System.currentTimeMillis();

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Updated in place.
        accelerationVector.x = event.values[0];
        accelerationVector.y = event.values[1];
        accelerationVector.z = event.values[2];
        // The magnitude is kept next to the vector for the "acceleration" binding.
        acceleration = accelerationVector.length();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onPause(Context context) {
        if (active) {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            sensorManager.unregisterListener(this);
        }

        super.onPause(context);
    }

    @Override
    public void onResume(Context context) {
        if (!active) {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            // A sensor that delivers at the normal rate is requested. The state reset makes the
            // spring start from rest and keeps the first time step short.
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_NORMAL);
            lastTime = System.currentTimeMillis();
            accelerationVector = new Vector3f(0f, 0f, 0f);
            springVector = new Vector3f(0f, 0f, 0f);
            spring = 0f;
            acceleration = 0f;
        }

        super.onResume(context);
    }

    @Override
    public void update(SampleStore sampleStore) {
        super.update(sampleStore);

        long now = System.currentTimeMillis();
        // The step is capped at one second, so a gap of 250 ms gives 0.25, and a gap of 3 s gives
        // 1.
        float deltaTime = Math.min(1f, (now - lastTime) / 1000f);
        lastTime = now;
        float k = 1f;

        // Moves the spring a fraction deltaTime of the way toward the acceleration, with k at 1.
        // An acceleration x of 2, a spring x of 0 and a step of 0.25 give a spring x of 0.5; a
        // full one-second step jumps all the way.
        Vector3f difference = accelerationVector.add(springVector.scale(-1 * k));
        springVector = springVector.add(difference.scale(deltaTime));
        spring = springVector.length();
    }

    @Override
    protected ValueBinding createValue(ValueSourceRequest valueSource) {
        switch (valueSource.name) {
            case "acceleration":
                return new ValueBinding(valueSource.name) {
                    @Override
                    public void apply(SampleStore sampleStore) {
                        publish(sampleStore, acceleration, 1.d);
                    }
                };
            case "accelerationX":
                return new ValueBinding(valueSource.name) {
                    @Override
                    public void apply(SampleStore sampleStore) {
                        publish(sampleStore, accelerationVector.x, 1.d);
                    }
                };
            case "accelerationY":
                return new ValueBinding(valueSource.name) {
                    @Override
                    public void apply(SampleStore sampleStore) {
                        publish(sampleStore, accelerationVector.y, 1.d);
                    }
                };
            case "accelerationZ":
                return new ValueBinding(valueSource.name) {
                    @Override
                    public void apply(SampleStore sampleStore) {
                        publish(sampleStore, accelerationVector.z, 1.d);
                    }
                };
            case "spring":
                return new ValueBinding(valueSource.name) {
                    @Override
                    public void apply(SampleStore sampleStore) {
                        publish(sampleStore, spring, 1.d);
                    }
                };
            case "springX":
                return new ValueBinding(valueSource.name) {
                    @Override
                    public void apply(SampleStore sampleStore) {
                        publish(sampleStore, springVector.x, 1.d);
                    }
                };
            case "springY":
                return new ValueBinding(valueSource.name) {
                    @Override
                    public void apply(SampleStore sampleStore) {
                        publish(sampleStore, springVector.y, 1.d);
                    }
                };
            case "springZ":
                return new ValueBinding(valueSource.name) {
                    @Override
                    public void apply(SampleStore sampleStore) {
                        publish(sampleStore, springVector.z, 1.d);
                    }
                };
        }

        // Unlike the other sources, an unknown name yields null instead of throwing.
        return null;
    }
}
