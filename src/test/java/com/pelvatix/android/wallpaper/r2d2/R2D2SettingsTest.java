/*
 * Uses the real settings screen to choose an intensity and set mute, then checks that a fresh
 * engine reads those choices. The screen is expected to show three rows.
 */
package com.pelvatix.android.wallpaper.r2d2;

import static com.pelvatix.android.wallpaper.r2d2.WallpaperHost.idle;
import static com.pelvatix.android.wallpaper.r2d2.WallpaperHost.played;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class R2D2SettingsTest {

	@Test
	public void mediumIntensityAndMuteChosenOnTheScreenReachTheEngine() {
		ListView rows = Robolectric.setupActivity(R2D2Settings.class).getListView();
		assertEquals(3, rows.getAdapter().getCount());
		// Clicking the first row opens its choice dialog, and idling the looper lets the dialog
		// appear before item 1 is clicked.
		rows.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The second row is the mute setting that the test name refers to.
		rows.performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();

		// Shakes 100 ms apart do not start the robot under the chosen intensity, but shakes 600 ms
		// apart do, and the mute setting keeps mp1 silent.
		assertEquals(0, shakeTwice(100).r2d2State);
		R2D2 service = shakeTwice(600);
		assertEquals(1, service.r2d2State);
		assertFalse(played(service.mp1));
	}

	private static R2D2 shakeTwice(long millisApart) {
		WallpaperHost host = new WallpaperHost(480, 800).show();
		// Calling onShake directly skips the sensor and its 12 m/s² threshold.
		host.engine.onShake(20);
		idle(millisApart);
		host.engine.onShake(20);
		return host.service;
	}
}
