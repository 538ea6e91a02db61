package com.pelvatix.android.wallpaper.r2d2;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs the wallpaper as Android does, with Robolectric as the phone: starts the service, shows its
 * engine on a surface of -Dsize=WxH (480x800), and feeds it the accelerometer readings of the file
 * -Dreadings names, one "x y z" line a frame. Every 10 frames it prints the scene and writes the
 * screen to target/wallpaper-FRAME.png. Start: mvn test -Dtest=WallpaperExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperExample {

	@Test
	public void run() throws IOException {
		String[] size = System.getProperty("size", "480x800").split("x");
		WallpaperHost host = new WallpaperHost(Integer.parseInt(size[0]), Integer.parseInt(size[1]))
				.show();
		R2D2 scene = host.service;
		List<String> readings = Files.readAllLines(
				Paths.get(System.getProperty("readings", "src/test/resources/readings.txt")));
		for (int frame = 1; frame <= readings.size(); frame++) {
			String[] xyz = readings.get(frame - 1).trim().split("\\s+");
			host.send(Float.parseFloat(xyz[0]), Float.parseFloat(xyz[1]), Float.parseFloat(xyz[2]));
			if (frame % 10 != 0)
				continue;
			System.out.printf("frame %d: state %d, robot at (%.0f, %.0f) turned %.0f, door at %.0f%n",
					frame, scene.r2d2State, scene.xPos, scene.yPos, scene.rotation, scene.doorTransY);
			try (OutputStream png = new FileOutputStream("target/wallpaper-" + frame + ".png")) {
				host.screen.compress(Bitmap.CompressFormat.PNG, 100, png);
			}
		}
	}
}
