/*
 * Shows the settings list from R.xml.preferences. The framework stores each change itself, so
 * there is no save step here, and App's getters see new values on their next read.
 */
package com.misatra.manhua;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.misatra.utils.AppUtils;

/**
 * Settings screen. The keys in R.xml.preferences (iPageOrientation, iPageZoomMode, iPreloadPages,
 * bCutWideImage, bShowCover, bAllwaysDownload, iLixianThread) are written to the default shared
 * preferences, which App's getters read.
 */
public class ActivityPreference extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.logV(this, "onCreate()");

		addPreferencesFromResource(R.xml.preferences);
	}
}
