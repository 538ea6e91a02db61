/*
 * Checks that the service loads its art and sounds, that surface size picks the portrait or
 * landscape set and the start place, and the order in which the room, door, floor and robot are
 * drawn. The checks use the placeholder art's colours.
 */
package com.pelvatix.android.wallpaper.r2d2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class R2D2Test {

	// The placeholder art's colours.
	static final int INTERIOR = Color.rgb(40, 44, 70), DOOR = Color.rgb(230, 120, 30),
			FLOOR = Color.rgb(70, 150, 60);

	@Test
	public void serviceLoadsItsArtAndSoundsAndHandsOutItsEngine() {
		// The host is not shown, so only the service's own creation has run.
		R2D2 service = new WallpaperHost(480, 800).service;

		assertEquals(400, service.assetW);
		assertEquals(400, service.assetH);
		// Reading index 29 requires at least 30 robot frames to be loaded.
		for (Object loaded : new Object[] { service.r2d2[29], service.bg, service.bgInterior,
				service.bgDoor, service.mp1, service.mp2, service.mp3 })
			assertNotNull(loaded);
		assertTrue(service.onCreateEngine() instanceof R2D2.HyperspaceEngine);
	}

	@Test
	public void surfaceChangedPicksTheSetAndStartPlaceOfItsOrientation() {
		R2D2 portrait = new WallpaperHost(480, 800).show().service;
		assertFalse(portrait.landscape);
		assertEquals(50, portrait.bg.getWidth());
		// Portrait starts the robot at 432, 320 and uses the 50-pixel-wide background.
		assertEquals(0.9f * 480, portrait.xPos, 0.01f);
		assertEquals(0.4f * 800, portrait.yPos, 0.01f);

		R2D2 landscape = new WallpaperHost(800, 480).show().service;
		assertTrue(landscape.landscape);
		assertEquals(100, landscape.bg.getWidth());
		// Landscape starts the robot at 784, 120 and uses the 100-pixel-wide background.
		assertEquals(0.98f * 800, landscape.xPos, 0.01f);
		assertEquals(0.25f * 480, landscape.yPos, 0.01f);
	}

	@Test
	public void theRobotIsDrawnBehindTheDoorAndFloorUntilItWalksOut() {
		WallpaperHost host = new WallpaperHost(480, 800).show();
		R2D2 service = host.service;
		Bitmap screen = host.screen;
		// The first frame: the room, the closed door over the robot's start place, the floor.
		assertEquals(INTERIOR, screen.getPixel(10, 10));
		assertEquals(DOOR, screen.getPixel(456, 400));
		assertEquals(FLOOR, screen.getPixel(240, 640));

		// With the door open and the robot over the floor band, no reading having come yet, so
		// that the frame is drawn without the state moving on.
		service.shakeToStart = true;
		service.doorTransY = -0.2f * 800;
		service.xPos = 100;
		service.yPos = 520;
		service.r2d2State = 1;
		host.engine.drawFrame();
		// With the door moved up by 160, the door pixel that was at y 400 is now at 240, and the
		// room shows at y 400.
		assertEquals(DOOR, screen.getPixel(456, 240));
		assertEquals(INTERIOR, screen.getPixel(456, 400));
		// In state 1 the floor is drawn over the robot, so its band still shows floor colour.
		assertEquals(FLOOR, screen.getPixel(260, 640));

		service.r2d2State = 2;
		host.engine.drawFrame();
		int robot = BitmapFactory.decodeResource(service.getResources(), R.drawable.r2d2_27)
				.getPixel(200, 200);
		// In state 2 the robot is drawn over the floor, using frame r2d2_27.
		assertEquals(robot, screen.getPixel(260, 640));
	}
}
