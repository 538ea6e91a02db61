package com.pelvatix.android.wallpaper.interaction;

/**
 * Listener interface to monitor the accelerometer.
 *
 */

public interface AccelerometerListener {

	// This will get called when there is a change in shake intensity
	public void onShake(float intensity);

	// This will return acceleration data when it changes
	public void onAccelerationChanged(float axisX, float axisY, float axisZ);

}
