/*
 * Checks, under Robolectric with native graphics, how an Asset places its drawable on a canvas and
 * how a VideoAsset steps through its frames. Both tests compare pixels of a drawn bitmap with
 * pixels read straight from the drawables.
 */
package com.pelvatix.android.wallpaper.graphics;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicsTest {

	private final Resources resources = RuntimeEnvironment.getApplication().getResources();

	@Test
	public void assetDrawsItsDrawableScaledThenTranslated() {
		// The portrait door: a 50 x 100 drawable with the door at x 45 to 50, y 40 to 60.
		Asset door = new Asset(resources, "r2d2_door");
		assertEquals(50, door.getWidth());
		assertEquals(100, door.getHeight());

		// The 120 x 200 bitmap is wide enough to hold the scaled and shifted door, with
		// transparent space on both sides of it.
		Bitmap screen = Bitmap.createBitmap(120, 200, Bitmap.Config.ARGB_8888);
		door.scale(2, 2);
		door.translate(10, 0);
		door.renderAsset(new Canvas(screen));
		// The test takes this colour from the Asset's own bitmap inside the door area, so it does
		// not depend on the art's actual colour.
		int doorColour = door.asset.getPixel(47, 50);
		// Scaling by 2 and then translating by 10 puts the door's x 45 to 50 at 100 to 110 and its
		// y 40 to 60 at 80 to 120, so 105,100 is door and 95 and 115 are not. Translating first
		// would put the door at 110 to 120 and fail this check.
		assertEquals(doorColour, screen.getPixel(105, 100));
		assertEquals(0, screen.getPixel(115, 100));
		assertEquals(0, screen.getPixel(95, 100));
	}

	@Test
	public void videoAssetPlaysTheOddFramesOnceOrInALoop() {
		// These three drawables are expected for prefix "r2d2_" with count 3, and the test relies
		// on their centre pixels differing.
		int first = centre("r2d2_1"), second = centre("r2d2_3"), third = centre("r2d2_5");
		VideoAsset video = new VideoAsset(resources, "r2d2_", 3);
		video.startAnimating();
		// Without repeating, the video shows the first frame after the third one and then stays
		// there.
		assertFrames(video, first, second, third, first, first);

		video.setRepeating(true);
		// The repeating run restarts from the first frame and then wraps to the second.
		video.startAnimating();
		assertFrames(video, first, second, third, first, second);
	}

	private void assertFrames(VideoAsset video, int... colours) {
		Bitmap screen = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		for (int colour : colours) {
			// Each renderAsset call is expected to show the next frame of the sequence.
			video.renderAsset(new Canvas(screen));
			assertEquals(colour, screen.getPixel(200, 200));
		}
	}

	private int centre(String drawable) {
		return BitmapFactory.decodeResource(resources,
				resources.getIdentifier(drawable, "drawable", "com.pelvatix.android.wallpaper.r2d2"))
				.getPixel(200, 200);
	}
}
