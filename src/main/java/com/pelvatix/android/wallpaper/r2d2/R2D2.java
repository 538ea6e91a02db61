/*
 * Runs a live wallpaper that draws a layered scene: an interior image, a sliding door and a
 * foreground frame, plus a sprite picked from 30 rotation frames and moved by a numbered state
 * machine. The service loads the bitmaps and three sound players, and the engine reloads the
 * bitmaps for portrait or landscape whenever the surface size changes. drawFrame renders, advances
 * the state and reposts itself through a Handler about every 33 ms. Tilt values stored by
 * onAccelerationChanged steer the sprite, and onShake starts a run or sends the sprite home. All
 * state lives in fields of the outer service, which the engine reads and writes.
 */
package com.pelvatix.android.wallpaper.r2d2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.pelvatix.android.wallpaper.graphics.Asset;
import com.pelvatix.android.wallpaper.interaction.AccelerometerListener;
import com.pelvatix.android.wallpaper.interaction.AccelerometerManager;

public class R2D2 extends WallpaperService {
	/**
	 * Set in onCreate and returned by getContext, so it is null until the service has been
	 * created.
	 */
	private static Context CONTEXT;

	private final Handler handler = new Handler();
	/**
	 * Set by onVisibilityChanged; drawFrame reads it to decide whether to post the next frame.
	 */
	boolean mVisible;
	int w, h, assetW, assetH;
	Asset[] r2d2;
	Asset bg, bgInterior, bgDoor;
	static final String SHARED_PREFS_NAME = "r2d2settings";
	long startTime;
	SharedPreferences mPrefs;
	boolean shakeToStart,moved, mute;
	AudioManager audioManager;
	/**
	 * r2d2State: 0 idle, 1 door opening, 2 scripted walk out, 3 tilt steering, 4 returning home, 5
	 * door closing, 6 reset. r2d2Frame counts frames spent in the current state.
	 */
	int r2d2State, r2d2Frame;
	/**
	 * startX/Y/Z hold the smoothed tilt baseline taken in state 2, changeX/Y hold the smoothed
	 * steering offset, and rotation in degrees selects the sprite frame.
	 */
	float xPos, yPos, startX, startY, startZ, changeX, changeY, rotation,
			doorTransY, scale, lerpStartX, lerpStartY;
	long prevTime, currentTime, noMoveStart, endTime;

	long shakeStartTime;
	boolean shakeStarted;
	String shakeIntensity;

	/**
	 * Fractions of surface height or width that each orientation branch overwrites.
	 */
	float startPlatformY = 0.535f, endDoorY = 0.437f, endDoorX = 0.99f,
			startR2D2Y = 0.4f, startR2D2X = 0.9f, insideDoorY = 0.447f;
	float x, y, z;
	MediaPlayer mp1, mp2, mp3;

	boolean landscape;

	@Override
	public void onCreate() {
		super.onCreate();
		r2d2 = new Asset[30];
		if (bg != null) {
			for (int i = 0; i < 30; i++) {
				r2d2[i].clean();
			}
			bg.clean();
			bgInterior.clean();
			bgDoor.clean();
		}
		// w and h are still 0 here because no surface exists yet, so this test is false and the
		// landscape set loads; onSurfaceChanged reloads with the real size.
		if (h > w) {
			bg = new Asset(getResources(), "r2d2_bg");
			bgInterior = new Asset(getResources(), "r2d2_interior");
			bgDoor = new Asset(getResources(), "r2d2_door");
			for (int i = 0; i < 30; i++) {
				r2d2[i] = new Asset(getResources(), "r2d2_" + i);
			}
			startPlatformY = 0.535f;
			endDoorY = 0.437f;
			endDoorX = 0.99f;
			startR2D2Y = 0.4f;
			startR2D2X = 0.9f;
			insideDoorY = 0.447f;
			landscape = false;
		} else {
			bg = new Asset(getResources(), "r2d2_bg_land");
			bgInterior = new Asset(getResources(), "r2d2_interior_land");
			bgDoor = new Asset(getResources(), "r2d2_door_land");
			for (int i = 0; i < 30; i++) {
				r2d2[i] = new Asset(getResources(), "r2d2_" + i);
			}
			startPlatformY = 0.6f;
			endDoorY = 0.3f;
			endDoorX = 0.99f;
			startR2D2Y = 0.25f;
			startR2D2X = 0.98f;
			insideDoorY = 0.32f;
			landscape = true;
		}
		// Frame 0's size stands for every sprite frame when clamping positions.
		assetW = r2d2[0].getWidth();
		assetH = r2d2[0].getHeight();
		CONTEXT = this;
		scale = .5f;
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mp1 = MediaPlayer.create(this, R.raw.r2d2_04);
		mp2 = MediaPlayer.create(this, R.raw.r2d2_06);
		mp3 = MediaPlayer.create(this, R.raw.r2d2_17);
	}

	/**
	 * When destroyed, release any resources.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		for (int i = 0; i < 30; i++) {
			r2d2[i].clean();
		}
		bg.clean();
		bgInterior.clean();
		bgDoor.clean();
		mp1.release();
		mp2.release();
		mp3.release();
		mp3 = null;
	}

	/**
	 * An Engine is the interface connecting a WallpaperService back to the
	 * Android framework.
	 */
	@Override
	public Engine onCreateEngine() {
		return new HyperspaceEngine();
	}

	/**
	 * Engine that draws the wallpaper to the SurfaceHolder provided by the
	 * framework and drives the animation from accelerometer and shake input.
	 */
	class HyperspaceEngine extends Engine implements AccelerometerListener,
			SharedPreferences.OnSharedPreferenceChangeListener {
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// Registers for preference changes, puts the sprite at home and starts tilt input if
			// the device supports it.
			mPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
			mPrefs.registerOnSharedPreferenceChangeListener(this);
			initPos();
			if (AccelerometerManager.isSupported()) {

				// Start Accelerometer Listening
				AccelerometerManager.startListening(this);
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.service.wallpaper.WallpaperService.Engine#onDestroy()
		 */
		@Override
		public void onDestroy() {
			super.onDestroy();
			mPrefs.unregisterOnSharedPreferenceChangeListener(this);
			handler.removeCallbacks(drawRun);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.service.wallpaper.WallpaperService.Engine#
		 * onVisibilityChanged(boolean)
		 */
		@Override
		public void onVisibilityChanged(boolean visible) {
			// On show it re-registers, resets to idle and draws at once, which also starts the
			// frame loop. On hide it stops the loop and the sensor, so a run that is hidden
			// part-way restarts from idle.
			mVisible = visible;
			if (visible) {
				mPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
				mPrefs.registerOnSharedPreferenceChangeListener(this);
				initPos();
				drawFrame();
				if (AccelerometerManager.isSupported()) {

					// Start Accelerometer Listening
					AccelerometerManager.startListening(this);
				}
			} else {
				mPrefs.unregisterOnSharedPreferenceChangeListener(this);
				handler.removeCallbacks(drawRun);
				if (AccelerometerManager.isListening()) {

					// Stop Accelerometer Listening
					AccelerometerManager.stopListening();
				}
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.service.wallpaper.WallpaperService.Engine#onSurfaceChanged
		 * (android.view.SurfaceHolder, int, int, int)
		 */
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			w = width;
			h = height;
			// Frees the previous bitmaps before loading the set that matches the new orientation,
			// taking h > w as portrait; the floor and door heights here differ from those set in
			// onCreate.
			if (bg != null) {
				for (int i = 0; i < 30; i++) {
					r2d2[i].clean();
				}
				bg.clean();
				bgInterior.clean();
				bgDoor.clean();
			}
			if (h > w) {
				bg = new Asset(getResources(), "r2d2_bg");
				bgInterior = new Asset(getResources(), "r2d2_interior");
				bgDoor = new Asset(getResources(), "r2d2_door");
				for (int i = 0; i < 30; i++) {
					r2d2[i] = new Asset(getResources(), "r2d2_" + i);
				}
				startPlatformY = 0.67f;
				endDoorY = 0.61f;
				endDoorX = 0.99f;
				startR2D2Y = 0.4f;
				startR2D2X = 0.9f;
				insideDoorY = 0.447f;
				landscape = false;
			} else {
				bg = new Asset(getResources(), "r2d2_bg_land");
				bgInterior = new Asset(getResources(), "r2d2_interior_land");
				bgDoor = new Asset(getResources(), "r2d2_door_land");
				for (int i = 0; i < 30; i++) {
					r2d2[i] = new Asset(getResources(), "r2d2_" + i);
				}
				startPlatformY = 0.73f;
				endDoorY = 0.63f;
				endDoorX = 0.99f;
				startR2D2Y = 0.25f;
				startR2D2X = 0.98f;
				insideDoorY = 0.32f;
				landscape = true;
			}
			// Positions are fractions of w and h, so they must be recomputed after a size change.
			initPos();
			drawFrame();
		}

		/**
		 * Puts the sprite at home. For a 1080x1920 portrait surface that is (972, 768); with yPos
		 * at home setScale gives 0.4/2 = 0.2. Rotation 330 selects frame 27, and firstDraw forces
		 * one render even while idle.
		 */
		public void initPos() {
			xPos = startR2D2X * w;
			yPos = startR2D2Y * h;
			setScale();
			rotation = 330f;
			r2d2Frame = 0;
			doorTransY = 0f;
			shakeToStart = false;
			r2d2State = 0;
			noMoveStart = 0;
			firstDraw = true;

		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.service.wallpaper.WallpaperService.Engine#onSurfaceCreated
		 * (android.view.SurfaceHolder)
		 */
		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.service.wallpaper.WallpaperService.Engine#onSurfaceDestroyed
		 * (android.view.SurfaceHolder)
		 */
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.service.wallpaper.WallpaperService.Engine#onCommand(java
		 * .lang.String, int, int, int, android.os.Bundle, boolean)
		 */
		@Override
		public Bundle onCommand(String action, int x, int y, int z,
				Bundle extras, boolean resultRequested) {
			return extras;
		}

		private boolean firstDraw = true;

		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key) {

		}

		/**
		 * Draws one frame, advances the animation state and schedules the
		 * next frame.
		 */
		void drawFrame() {

			// Renders and advances only after a shake has started a run, or on the first draw;
			// otherwise it just reposts. shakeToStart is cleared again by initPos in state 6.
			if (shakeToStart || firstDraw) {
				setScale();
				
				mute=mPrefs.getBoolean("mute", false);
				
				// Any ringer mode other than normal mutes the sounds, whatever the preference
				// says.
				if(audioManager.getRingerMode()!=AudioManager.RINGER_MODE_NORMAL) mute=true;
				SurfaceHolder holder = getSurfaceHolder();
				Canvas c = null;
				try {
					c = holder.lockCanvas();
					if (c != null) {
						c.save();
						c.drawARGB(255, 0, 0, 0);

						// Each frame covers 12 degrees: rotation 100 gives 8.33, so frame 8. The
						// modulo maps 360 back to frame 0.
						int dir = ((int) (rotation / 12f) % 30);
						bgInterior.setFullScreen(w, h);

						bgInterior.renderAsset(c);

						// While the sprite is in state 0, 1, 5 or 6 it is drawn before the door
						// and frame, so it appears inside; in states 2 to 4 it is drawn after
						// them, in front.
						if (r2d2State <= 1 || r2d2State >= 5) {
							r2d2[dir].scale(scale, scale);
							r2d2[dir].translate(xPos, yPos);
							r2d2[dir].renderAsset(c);
						}

						// Stretches the door to the surface, then shifts it by doorTransY, where
						// negative values raise it.
						bgDoor.scale(w / (1f * bgDoor.getWidth()), h
								/ (1f * bgDoor.getHeight()));
						bgDoor.translate(0, doorTransY);
						bgDoor.renderAsset(c);

						bg.setFullScreen(w, h);
						bg.renderAsset(c);

						// foreground
						if (r2d2State >= 2 && r2d2State <= 4) {
							r2d2[dir].scale(scale, scale);
							r2d2[dir].translate(xPos, yPos);
							r2d2[dir].renderAsset(c);
						}

						c.restore();
					}
				} finally {
					if (c != null) {
						holder.unlockCanvasAndPost(c);
					}
				}
				if (startTime != 0
						&& System.currentTimeMillis() - startTime > 8000) {
					startTime = 0;
				}

				// The state machine waits until some tilt value has arrived.
				if (x != 0 || y != 0 || z != 0) {

					// Raises the door by 1% of h per frame (2% in landscape), clamped at 20%
					// (40%). In portrait, 20 frames reach the clamp exactly, and then the walk out
					// starts.
					if (r2d2State == 1) {
						if (landscape)
							doorTransY -= .02f * h;
						else
							doorTransY -= .01f * h;
						if (landscape) {
							if (doorTransY < -0.4f * h)
								doorTransY = -0.4f * h;
						} else {
							if (doorTransY < -0.2f * h)
								doorTransY = -0.2f * h;
						}
						r2d2Frame++;
						if (r2d2Frame >= 20) {
							r2d2State = 2;
							r2d2Frame = 0;
						}

					} else if (r2d2State == 2) {
						// A 1/8-weight moving average records the resting tilt while the sprite
						// walks a fixed path for 56 frames: 0.7168 w to the left and 0.1344 h down
						// in total.
						startX = 7 * startX / 8 + x / 8;
						startY = 7 * startY / 8 + y / 8;
						startZ = 7 * startZ / 8 + z / 8;
						xPos -= .0128f * w;
						yPos += .0024f * h;
						rotation = 330f;
						r2d2Frame++;
						if (r2d2Frame >= 8 * 7)
							r2d2State = 3;
					} else if (r2d2State == 3) {

						// velocity calculations for future positions
						changeX = 3 * (startX - x) / 4 + 3 * changeX / 4;
						// Steers with y when the baseline |startY| is below |startZ|; otherwise it
						// uses z with the opposite sign.
						if (Math.abs(startY) < Math.abs(startZ))
							changeY = 3 * (y - startY) / 4 + 3 * changeY / 4;
						else
							changeY = 3 * (startZ - z) / 4 + 3 * changeY / 4;
						// Subtracting 2 from the offset's length gives a dead zone. For changeX=3
						// and changeY=4 the length is 5, reduced to 3, so cX=1.8 and cY=2.4; at
						// scale 0.5 the sprite moves 2.7 in x and 1.8 in y.
						double changeR = Math.sqrt(changeX * changeX + changeY
								* changeY);
						changeR = Math.max(changeR - 2d, 0d);
						if (changeR > 0) {
							// moved limits the movement sound to one play per run; state 6 clears
							// it.
							if(!mute && !moved){
								mp3.start();
								moved = true;
							}
							double angle = Math.atan2(changeY, changeX);
							double cX = changeR * Math.cos(angle);
							double cY = changeR * Math.sin(angle);
							xPos += cX * 3 * scale;
							yPos += cY * 3 * scale / 2;
							// Lets no more than half the scaled sprite leave either side.
							if (xPos > w - assetW / 2f * scale)
								xPos = w - assetW / 2f * scale;
							else if (xPos < -assetW / 2f * scale)
								xPos = -assetW / 2f * scale;

							// Keeps y between the bottom and a floor line that runs from
							// startPlatformY at the left edge to endDoorY at the right edge.
							if (yPos >= h - assetH / 2f)
									yPos = h - assetH / 2f;
						
							else if(yPos<lerp(xPos / (1f * w),startPlatformY,endDoorY)*h - assetH / 2f){
								yPos=lerp(xPos / (1f * w),startPlatformY,endDoorY)*h - assetH / 2f;
							}
							noMoveStart=0;
						} else if (noMoveStart == 0) {
							// Records the first still frame; more than 5 s without movement sends
							// the sprite home.
							noMoveStart = System.currentTimeMillis();
						} else if (System.currentTimeMillis() - noMoveStart > 5000) {
							r2d2State = 4;
							lerpStartX = xPos;
							lerpStartY = yPos;
							r2d2Frame = 0;
							noMoveStart = 0;
						}
						// Faces the sprite along its motion with a 12-degree offset, wrapped into
						// 0 to 360. Offset (0, 1) gives 12 degrees, so frame 1.
						rotation = (float) (Math.atan2(changeX, changeY) * 180 / Math.PI) + 12;

						if (rotation < 0)
							rotation += 360;

						// Once the sprite climbs above the inside-door line, the door starts
						// closing.
						if (yPos < insideDoorY * h - assetH / 2 * scale) {
							r2d2State = 5;
							r2d2Frame = 0;
							if (!mute)
								mp2.start();
						}
					} else if (r2d2State == 4) {

						// Moves the sprite in a straight line from where state 4 began toward
						// home, halfway there at frame 10, facing along that line.
						r2d2Frame++;
						xPos = lerp(r2d2Frame / 20f, lerpStartX, startR2D2X * w);
						yPos = lerp(r2d2Frame / 20f, lerpStartY, startR2D2Y * h);
						float velx = startR2D2X * w - lerpStartX;
						float vely = startR2D2Y * h - lerpStartY;
						rotation = (float) (Math.atan2(velx, vely) * 180 / Math.PI) + 12;

						if (rotation < 0)
							rotation += 360;
						if (yPos < insideDoorY * h - assetH / 2 * scale) {
							r2d2State = 5;
							r2d2Frame = 0;
						}
					} else if (r2d2State == 5) {
						// Lowers the door back to 0 over 20 frames; state 6 then resets
						// everything, and drawing stops until the next shake.
						if (landscape)
							doorTransY += .02f * h;
						else
							doorTransY += .01f * h;
						if (doorTransY > 0)
							doorTransY = 0;
						r2d2Frame++;
						if (r2d2Frame >= 20)
							r2d2State = 6;
					} else if (r2d2State == 6) {
						initPos();
						r2d2State = 0;
						moved = false;
						endTime = System.currentTimeMillis();
					}
				}
			}
			// Scale grows as the sprite moves down. With h=1920 and startR2D2Y 0.4, home is at
			// 768, and yPos 1152 gives 384/768 + 0.2 = 0.7.
			setScale();
			handler.removeCallbacks(drawRun);

			// Clearing pending callbacks first keeps only one loop running; 33 ms gives about 30
			// frames a second.
			if (mVisible || !firstDraw)
				handler.postDelayed(drawRun, 33);
			firstDraw = false;
		}

		public void setScale() {
			scale = (yPos - startR2D2Y * h) / (startR2D2Y * h) + startR2D2Y / 2;

		}

		private final Runnable drawRun = new Runnable() {
			public void run() {
				drawFrame();
			}
		};

		/**
		 * In landscape the axes are swapped and one is negated, so steering follows the screen
		 * rather than the device.
		 */
		public void onAccelerationChanged(float ax, float ay, float az) {

			if (landscape) {
				x = -ay;
				y = ax;
				z = az;
			} else {
				x = ax;
				y = ay;
				z = az;
			}

		}

		/**
		 * fract 0 gives a and fract 1 gives b; lerp(0.5, 0.535, 0.437) = 0.486.
		 */
		private float lerp(float fract, float a, float b) {
			return (b - a) * fract + a;
		}

		/**
		 * The first shake only starts a timer. A later shake inside the window for the chosen
		 * intensity triggers (Short after 0 ms, Medium after 500 ms, Long after 1000 ms); once the
		 * timer passes 250, 750 or 1250 ms, the next shake resets it instead. A trigger starts a
		 * run with a sound, or sends the sprite home during tilt steering.
		 */
		public void onShake(float force) {
			shakeIntensity = mPrefs.getString("shake_intensity", "");
			if (shakeIntensity == null || shakeIntensity.equals(""))
				shakeIntensity = "Short";

			long currTime = System.currentTimeMillis();

			if (!shakeStarted) {
				shakeStarted = true;
				shakeStartTime = System.currentTimeMillis();
			} else {
				if (shakeStarted
						&& ((shakeIntensity.equals("Short") && currTime
								- shakeStartTime > 250)
								|| (shakeIntensity.equals("Medium") && currTime
										- shakeStartTime > 750) || (shakeIntensity
								.equals("Long") && currTime - shakeStartTime > 1250))) {
					shakeStarted = false;
					shakeStartTime = 0;

				} else if (shakeStarted
						&& ((shakeIntensity.equals("Short") && currTime
								- shakeStartTime > 0)
								|| (shakeIntensity.equals("Medium") && currTime
										- shakeStartTime > 500) || (shakeIntensity
								.equals("Long") && currTime - shakeStartTime > 1000))) {

					if (!shakeToStart) {
						shakeToStart = true;
						r2d2State = 1;
						if (!mute)
							mp1.start();
					} else if (r2d2State == 3) {
						r2d2State = 4;
						lerpStartX = xPos;
						lerpStartY = yPos;
						r2d2Frame = 0;
						noMoveStart = 0;
					}
				}
			}
		}
	}

	public static Context getContext() {
		return CONTEXT;
	}

}
