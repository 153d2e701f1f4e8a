/*
 * Counts steps from Android sensors and tells each StepListener the new total whenever it changes.
 * start prefers the hardware step counter; without one it registers gravity and accelerometer
 * sensors and detects steps itself, resuming from the count that stop saved under
 * "stepsLastUpdate".
 */
package se.prirevo.engine.gfx.geometry.attribute.transform;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

import se.prirevo.engine.utils.PreferenceUtils;
import se.prirevo.engine.utils.Vector3f;

public class StepCounter implements SensorEventListener
{
	private int steps;
	private final float[] lastAcceleration;
	/**
	 * Magnitude of the previous gravity-free accelerometer sample, kept so only a rise across the
	 * threshold counts.
	 */
	private float lastMagnitude;
	private List<StepListener> listeners;
	private final SensorManager sensorManager;
	private final Context context;
	
	public StepCounter(Context context) {
		this.steps = 0;
		this.lastAcceleration = new float[3];
		this.lastMagnitude = 0;
		this.listeners = new ArrayList<StepListener>();
		this.context = context;
		this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}
	
	public void addListener(StepListener listener) {
		listeners.add(listener);
	}

	public void stop() {
		sensorManager.unregisterListener(this);
		
		PreferenceUtils.putInt(context, "stepsLastUpdate", steps);
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		int oldSteps = steps;
		
		switch(event.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			final float[] acceleration = event.values;
			// Subtracting the last gravity reading leaves the device's own acceleration;
			// lastAcceleration stays zero until the first gravity event.
			Vector3f relative = new Vector3f(acceleration[0] - lastAcceleration[0], acceleration[1] - lastAcceleration[1], acceleration[2] - lastAcceleration[2]);
			
			// A step is counted when the magnitude rises above the threshold.
			if(lastMagnitude <= 100 && relative.length() > 100) {
				// Example: magnitudes 50, 120, 130, 80, 110 add two steps, at 120 and 110, because
				// 130 follows a value already above 100.
				steps = Math.max(steps + 1, 0);
			}
			
			lastMagnitude = relative.length();
		break;
		
		case Sensor.TYPE_GRAVITY:
			System.arraycopy(event.values, 0, lastAcceleration, 0, 3);
		break;
		
		case Sensor.TYPE_STEP_COUNTER:
			// The step counter sensor reports a running total, so its value replaces the count
			// instead of adding to it.
			steps = (int)event.values[0];
		break;
		
		// Other sensor types leave here so no listener is called.
		default: return;
		}
		
		if(steps != oldSteps) {
			for(final StepListener listener: listeners)
				listener.onStepChanged(steps);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	public void start() {
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
		
		if(sensor == null) {
			Sensor gravity = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
			sensorManager.registerListener(this, gravity, SensorManager.SENSOR_DELAY_NORMAL);
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			steps = PreferenceUtils.getInt(context, "stepsLastUpdate", steps);
		}
		
		sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
	}
}
