/*
 * Receives the new total each time StepCounter's step count changes.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform;

public interface StepListener {
	public void onStepChanged(int steps);
}
