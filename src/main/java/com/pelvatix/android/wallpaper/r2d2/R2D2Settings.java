package com.pelvatix.android.wallpaper.r2d2;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The wallpaper's settings screen: shake intensity and mute, stored where the engine reads them.
 */
public class R2D2Settings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		getPreferenceManager().setSharedPreferencesName(R2D2.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.settings);
	}
}
