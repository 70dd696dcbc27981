/*
 * Tells whether external storage is mounted with read and write access.
 */
package com.misatra.utils;

import android.os.Environment;

public final class AppEnv {
	private AppEnv() {
	}

	public static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
