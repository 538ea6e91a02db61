/*
 * Drives the wallpaper engine through WallpaperHost, one accelerometer reading per 33 ms frame,
 * and checks the R2D2 service's package fields after each step. In these tests r2d2State goes to 1
 * on a shake, to 2 after 19 frames, and to 3 after 56 more. From 3, five seconds of rest or a new
 * shake sets it to 4, and it then goes to 5 and back to 0; steering through the door line sets it
 * to 5 directly. The sounds count as played once their player leaves the PREPARED state.
 */
package com.pelvatix.android.wallpaper.r2d2;

import static com.pelvatix.android.wallpaper.r2d2.WallpaperHost.idle;
import static com.pelvatix.android.wallpaper.r2d2.WallpaperHost.played;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.AudioManager;

import com.pelvatix.android.wallpaper.interaction.AccelerometerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The engine's jobs, driven by accelerometer readings through the SensorManager. The phone lies
 * flat: at rest it reads gravity on z alone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EngineTest {

	/**
	 * The phone lies flat, so a reading of 0, 0, G is rest and only x and y tilt it.
	 */
	static final float G = 9.8f;

	private final WallpaperHost host = new WallpaperHost(480, 800);
	private final R2D2 service = host.service;

	/** Two shaking readings inside the Short window. */
	private void shake() {
		// Starting from rest, each of these two readings lies 15 m/s² from the reading before it.
		// That is above AccelerometerManager's threshold of 12, so each one is a shake.
		host.send(15, 0, G);
		host.send(0, 0, G);
	}

	/** A later shake: its first shaking reading only closes the window of the one before. */
	private void shakeAgain() {
		host.send(-15, 0, G);
		shake();
	}

	/** From rest to the robot out and steerable. */
	private void walkOut() {
		// This rest reading gives the manager a previous reading, so the first reading of the
		// shake can count.
		host.show().send(0, 0, G);
		shake();
		// These are the 19 door frames and 56 walking frames that the first test measures.
		host.hold(19 + 56, 0, 0, G);
		assertEquals(3, service.r2d2State);
	}

	@Test
	public void shakeOpensTheDoorAndTheRobotWalksOut() {
		// The first reading has no previous reading to compare with, and the later ones are
		// identical to it, so none of them is a shake.
		host.show().hold(3, 0.5f, 0.5f, G);
		assertEquals(0, service.r2d2State);
		assertFalse(service.shakeToStart);

		shake();
		assertEquals(1, service.r2d2State);
		assertTrue(played(service.mp1));
		host.hold(19, 0, 0, G);
		assertEquals(2, service.r2d2State);
		// The door has moved up by a fifth of the 800-pixel height, which is -160.
		assertEquals(-0.2f * 800, service.doorTransY, 0.01f);

		host.hold(55, 0, 0, G);
		assertEquals(2, service.r2d2State);
		host.send(0, 0, G);
		assertEquals(3, service.r2d2State);
		// Over 56 frames, x falls from 0.9 of 480 (432) to about 87.9 and y rises from 0.4 of 800
		// (320) to about 427.5.
		assertEquals((0.9f - 0.0128f * 56) * 480, service.xPos, 0.5f);
		assertEquals((0.4f + 0.0024f * 56) * 800, service.yPos, 0.5f);
	}

	@Test
	public void tiltSteersAndTurnsTheRobotAndTheDoorLineEndsTheRun() {
		walkOut();
		float startX = service.xPos, startY = service.yPos;
		host.send(-2, -2, G);
		assertTrue(service.xPos > startX && service.yPos < startY);
		// Tilted right and up: atan2(1, -1) is 135 degrees, and 147 draws frame 12.
		assertEquals(147, service.rotation, 0.01f);
		assertTrue(played(service.mp3));
		// Ten frames are 330 ms, more than the 100 ms duration that WallpaperHost gives each
		// sound.
		host.hold(10, -2, -2, G);
		assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(service.mp3).getState());
		int robot = BitmapFactory.decodeResource(service.getResources(), R.drawable.r2d2_12)
				.getPixel(200, 200);
		float middle = 200 * service.scale;
		// The drawable's centre pixel (200, 200), scaled by service.scale, is expected to land at
		// this offset from the robot's position.
		assertEquals(robot, host.screen.getPixel((int) (service.xPos + middle),
				(int) (service.yPos + middle)));

		steerThroughTheDoor();
		assertTrue(played(service.mp2));
		host.hold(20, -2, -2, G);
		// From the door line, 20 frames close the door and one more frame returns the state to
		// rest at the start place.
		assertEquals(6, service.r2d2State);
		assertEquals(0, service.doorTransY, 0.01f);
		host.send(-2, -2, G);
		assertEquals(0, service.r2d2State);
		host.hold(10, -2, -2, G);
		assertEquals(0, service.r2d2State);
		assertEquals(0.9f * 480, service.xPos, 0.01f);
	}

	@Test
	public void fiveSecondsAtRestSendTheRobotHome() {
		walkOut();
		// 148 frames are 4884 ms and 155 are 5115 ms, which brackets the five seconds of rest.
		host.hold(148, 0, 0, G);
		assertEquals(3, service.r2d2State);
		host.hold(7, 0, 0, G);
		assertEquals(4, service.r2d2State);
		comesHome();
	}

	@Test
	public void aShakeWhileSteerableSendsTheRobotHome() {
		walkOut();
		shakeAgain();
		assertEquals(4, service.r2d2State);
		comesHome();
	}

	private void comesHome() {
		// The 60-frame limit makes the test fail instead of looping forever.
		for (int frame = 0; frame < 60 && service.r2d2State == 4; frame++)
			host.send(0, 0, G);
		assertEquals(5, service.r2d2State);
		// The robot only has to come back to within a tenth of the width of its start place.
		assertEquals(0.9f * 480, service.xPos, 0.1f * 480);
		host.hold(21, 0, 0, G);
		assertEquals(0, service.r2d2State);
		assertEquals(0, service.doorTransY, 0.01f);
	}

	/** Steers the robot right and up until it crosses the door line. */
	private void steerThroughTheDoor() {
		for (int frame = 0; frame < 60 && service.r2d2State == 3; frame++)
			host.send(-2, -2, G);
		assertEquals(5, service.r2d2State);
	}

	/** Shakes, steers out and back in through the door, and hears nothing. */
	private void assertARunIsSilent() {
		walkOut();
		steerThroughTheDoor();
		assertFalse(played(service.mp1) || played(service.mp2) || played(service.mp3));
	}

	@Test
	public void theMutePreferenceSilencesTheSounds() {
		// The test writes to the same preferences file the settings screen uses, under the key
		// "mute".
		service.getSharedPreferences(R2D2.SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("mute", true)
				.commit();
		assertARunIsSilent();
	}

	@Test
	public void aSilentOrVibratingRingerSilencesTheSounds() {
		((AudioManager) service.getSystemService(Context.AUDIO_SERVICE))
				.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		assertARunIsSilent();
	}

	@Test
	public void hiddenTheEngineNeitherListensNorDraws() {
		host.show().send(0, 0, G);
		shake();
		assertEquals(1, service.r2d2State);
		// Hiding the engine must unregister the sensor listener, and the door must not move while
		// time passes.
		host.engine.onVisibilityChanged(false);
		assertFalse(AccelerometerManager.isListening());
		assertTrue(shadowOf(host.sensorManager()).getListeners().isEmpty());
		float door = service.doorTransY;
		idle(1000);
		assertEquals(door, service.doorTransY, 0);

		host.engine.onVisibilityChanged(true);
		assertTrue(AccelerometerManager.isListening());
		// The state stays 1 across hiding and showing, and the door keeps opening once readings
		// arrive again.
		host.send(0, 0, G);
		shakeAgain();
		assertEquals(1, service.r2d2State);
		host.hold(5, 0, 0, G);
		assertTrue(service.doorTransY < 0);
	}

	@Test
	public void theDeadZoneAndTheEdgesAndThePlatformHoldTheRobot() {
		walkOut();
		float startX = service.xPos;
		// A tilt of 0.6 leaves the robot still for 30 frames, while 0.8 moves it, so the dead zone
		// ends between these two values.
		host.hold(30, -0.6f, 0, G);
		assertEquals(startX, service.xPos, 0);
		host.hold(3, -0.8f, 0, G);
		assertTrue(service.xPos > startX);

		// Each 60-frame tilt pushes the robot to one limit: x stops at -200·scale on the left and
		// at width minus 200·scale on the right, and y stops at 600 at the bottom.
		host.hold(60, 5, 0, G);
		assertEquals(-200 * service.scale, service.xPos, 0.01f);
		host.hold(60, 0, 5, G);
		assertEquals(800 - 200, service.yPos, 0.01f);
		host.hold(60, -5, 0, G);
		assertEquals(480 - 200 * service.scale, service.xPos, 0.01f);
		host.hold(60, 5, 0, G);
		host.hold(60, 0, -5, G);
		// At the top, the robot stops at a platform line whose height changes with xPos.
		assertEquals((0.67f - 0.06f * service.xPos / 480) * 800 - 200, service.yPos, 0.01f);
		assertEquals(3, service.r2d2State);
	}

	@Test
	public void landscapeTurnsTheAxesWithTheScreen() {
		WallpaperHost landscape = new WallpaperHost(800, 480).show();
		landscape.send(1, 2, 3);
		// In landscape the reading 1, 2, 3 becomes x -2, y 1 with z unchanged, so the axes turn a
		// quarter turn with the screen.
		assertEquals(-2, landscape.service.x, 0);
		assertEquals(1, landscape.service.y, 0);
		assertEquals(3, landscape.service.z, 0);
	}

	@Test
	public void shakesCountOnlyInsideTheWindowOfTheChosenIntensity() {
		host.show();
		service.getSharedPreferences(R2D2.SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString("shake_intensity", "Long").commit();
		host.engine.onShake(20);
		// A shake 600 ms after the first one comes before the Long window and neither counts nor
		// resets the timing.
		idle(600); // before Long's window, 1000 to 1250 ms
		host.engine.onShake(20);
		assertEquals(0, service.r2d2State);
		idle(500);
		host.engine.onShake(20);
		// This shake comes 1100 ms after the first one, inside Long's window.
		assertEquals(1, service.r2d2State);

		host.engine.onVisibilityChanged(false);
		host.engine.onVisibilityChanged(true);
		service.getSharedPreferences(R2D2.SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString("shake_intensity", "Short").commit();
		idle(1000); // past the window: this call only resets it, and the next opens a new one
		host.engine.onShake(20);
		assertEquals(0, service.r2d2State);
		host.engine.onShake(20);
		idle(100);
		// With Short, a shake 100 ms after the one that opened the window counts.
		host.engine.onShake(20);
		assertEquals(1, service.r2d2State);
	}
}
