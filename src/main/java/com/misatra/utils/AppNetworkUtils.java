/*
 * Queries the active network through ConnectivityManager's deprecated NetworkInfo API.
 */
package com.misatra.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class AppNetworkUtils {
	private AppNetworkUtils() {
	}

	@SuppressWarnings("deprecation")
	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No connectivity service gives null, which both checks below treat as no network.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	@SuppressWarnings("deprecation")
	public static boolean isConnect(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	@SuppressWarnings("deprecation")
	public static boolean isWifi(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		// Reports wifi whenever the active network is of that type, whether or not it is connected
		// yet.
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
