/*
 * Turns a past moment into a short phrase saying how long ago it was, choosing the largest whole
 * unit and filling in a string resource read through the application context.
 */
package com.misatra.utils;

import com.misatra.manhua.App;
import com.misatra.manhua.R;

import java.util.Calendar;

public final class FormatUtils {
	private FormatUtils() {
	}

	/**
	 * How long ago the time was, in the largest whole unit: seconds, minutes, hours, then 1 day,
	 * 2 days and n days.
	 */
	public static String getCountDownDateTime(Calendar time) {
		// Future times are clamped to zero, and integer division rounds down: 90,000 seconds gives
		// days = 1, while 86,399 seconds gives 23 hours.
		long seconds = Math.max(0, (System.currentTimeMillis() - time.getTimeInMillis()) / 1000);
		long days = seconds / 86400;
		if (days >= 3) {
			return String.format(App.CONTEXT.getString(R.string.datetime_countdown_days), days);
		} else if (days == 2) {
			return App.CONTEXT.getString(R.string.datetime_countdown_2day);
		} else if (days == 1) {
			return App.CONTEXT.getString(R.string.datetime_countdown_1day);
		} else if (seconds >= 3600) {
			return String.format(App.CONTEXT.getString(R.string.datetime_countdown_hours), seconds / 3600);
		} else if (seconds >= 60) {
			return String.format(App.CONTEXT.getString(R.string.datetime_countdown_minutes), seconds / 60);
		}
		// Anything under a minute, zero included, is reported in whole seconds.
		return String.format(App.CONTEXT.getString(R.string.datetime_countdown_seconts), seconds);
	}
}
