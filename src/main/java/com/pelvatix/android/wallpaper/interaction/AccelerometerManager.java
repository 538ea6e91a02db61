package com.pelvatix.android.wallpaper.interaction;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.pelvatix.android.wallpaper.r2d2.R2D2;

/**
 * Hands the phone's accelerometer readings to one AccelerometerListener, and tells it of each
 * reading that is part of a shake.
 *
 */

public class AccelerometerManager {

	// A reading that lies further than this from the one before it, in m/s², is a shake.
	private static final float SHAKE_THRESHOLD_METRES_PER_SECOND_SQUARED = 12f;

	private static AccelerometerListener listener;

	private static boolean running;

	private static float[] lastReading;

	private static final SensorEventListener sensorEventListener = new SensorEventListener() {

		public void onSensorChanged(SensorEvent event) {
			float x = event.values[0], y = event.values[1], z = event.values[2];
			listener.onAccelerationChanged(x, y, z);
			if (lastReading != null) {
				float dx = x - lastReading[0], dy = y - lastReading[1], dz = z - lastReading[2];
				float force = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
				if (force > SHAKE_THRESHOLD_METRES_PER_SECOND_SQUARED)
					listener.onShake(force);
			}
			lastReading = new float[] { x, y, z };
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * Whether the phone has an accelerometer
	 */
	public static boolean isSupported() {
		return sensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
	}

	public static boolean isListening() {
		return running;
	}

	/**
	 * Registers for accelerometer readings and hands them to the given listener
	 */
	public static void startListening(AccelerometerListener accelerometerListener) {
		SensorManager sensorManager = sensorManager();
		listener = accelerometerListener;
		lastReading = null;
		running = sensorManager.registerListener(sensorEventListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);
	}

	public static void stopListening() {
		sensorManager().unregisterListener(sensorEventListener);
		running = false;
	}

	private static SensorManager sensorManager() {
		return (SensorManager) R2D2.getContext().getSystemService(Context.SENSOR_SERVICE);
	}
}
