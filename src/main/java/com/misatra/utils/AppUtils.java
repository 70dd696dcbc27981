/*
 * Sends every log message under one tag, prefixed with the simple class name of the object passed,
 * and shows short toasts.
 */
package com.misatra.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public final class AppUtils {
	private static final String TAG = "manhua";

	private AppUtils() {
	}

	private static String format(Object obj, String msg) {
		// The name comes from obj.getClass(), so passing a Class object, as AppCache and FileUtils
		// do, logs the name "Class".
		String name = obj == null ? "null" : obj.getClass().getSimpleName();
		return name + ": " + msg;
	}

	public static void logV(Object obj, String msg) {
		Log.v(TAG, format(obj, msg));
	}

	public static void logD(Object obj, String msg) {
		Log.d(TAG, format(obj, msg));
	}

	public static void logI(Object obj, String msg) {
		Log.i(TAG, format(obj, msg));
	}

	public static void logW(Object obj, String msg) {
		Log.w(TAG, format(obj, msg));
	}

	public static void logE(Object obj, String msg) {
		Log.e(TAG, format(obj, msg));
	}

	public static void popupMessage(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void popupMessage(Context context, int resId) {
		// Resolves the string resource first, then shows it as a short toast.
		popupMessage(context, context.getString(resId));
	}
}
