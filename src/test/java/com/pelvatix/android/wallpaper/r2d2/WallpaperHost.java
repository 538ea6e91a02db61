package com.pelvatix.android.wallpaper.r2d2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

/**
 * Does Android's part for the tests and the example: gives the phone an accelerometer and the
 * media player the sounds, starts the service, hands its engine a surface that draws into a
 * bitmap, and feeds it readings a frame at a time.
 */
class WallpaperHost {

	final R2D2 service;
	final R2D2.HyperspaceEngine engine;
	final Bitmap screen;
	final SurfaceHolder holder;
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

	WallpaperHost(int width, int height) {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
		for (int sound : new int[] { R.raw.r2d2_04, R.raw.r2d2_06, R.raw.r2d2_17 })
			ShadowMediaPlayer.addMediaInfo(
					DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + sound),
					new ShadowMediaPlayer.MediaInfo(100, 0));
		service = Robolectric.setupService(R2D2.class);
		screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		holder = new BitmapHolder(screen);
		engine = service.new HyperspaceEngine() {
			@Override
			public SurfaceHolder getSurfaceHolder() {
				return holder;
			}
		};
	}

	/** Creates, sizes and shows the engine, as Android does. */
	WallpaperHost show() {
		engine.onCreate(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, screen.getWidth(), screen.getHeight());
		engine.onVisibilityChanged(true);
		return this;
	}

	/** Sends one accelerometer reading and lets one frame (33 ms) pass. */
	void send(float x, float y, float z) {
		shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { x, y, z }).build());
		idle(33);
	}

	/** Lets the given time pass on the main looper. */
	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Sends the same reading for the given number of frames. */
	void hold(int frames, float x, float y, float z) {
		for (int i = 0; i < frames; i++)
			send(x, y, z);
	}

	SensorManager sensorManager() {
		return (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
	}

	static boolean played(MediaPlayer sound) {
		return shadowOf(sound).getState() != ShadowMediaPlayer.State.PREPARED;
	}

	/** A surface that draws into a bitmap. */
	static class BitmapHolder implements SurfaceHolder {
		final Bitmap bitmap;

		BitmapHolder(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		public Canvas lockCanvas() {
			return new Canvas(bitmap);
		}

		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		public void unlockCanvasAndPost(Canvas canvas) {
		}

		public Rect getSurfaceFrame() {
			return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		}

		public Surface getSurface() {
			return null;
		}

		public boolean isCreating() {
			return false;
		}

		public void addCallback(Callback callback) {
		}

		public void removeCallback(Callback callback) {
		}

		public void setType(int type) {
		}

		public void setFixedSize(int width, int height) {
		}

		public void setSizeFromLayout() {
		}

		public void setFormat(int format) {
		}

		public void setKeepScreenOn(boolean screenOn) {
		}
	}
}
