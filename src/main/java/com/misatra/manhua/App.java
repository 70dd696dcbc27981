/*
 * Holds process-wide state in static fields that onCreate sets up once: the application context,
 * the database, app name and version, the server base URL and a cache folder. It lazily builds one
 * Volley request queue and one image loader for all screens. Typed getters and setters wrap the
 * default shared preferences for the login data, image servers, save path and reader settings.
 * Static fields read before onCreate runs still hold their initial values.
 */
package com.misatra.manhua;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.misatra.utils.AppSQLite;

import java.io.File;

/**
 * The static getters use CONTEXT, so they work only after onCreate has run.
 */
public class App extends Application {
	public static final int MAX_RETRY_PING = 3;
	// The reader's title bar hides itself after this many ms.
	public static final long TIME_AUTO_HIDE = 3000;
	// FIT_WIDTH_AUTO_SPLIT zooms to one half of a landscape page that is this many times wider than the view.
	public static final float WIDTH_AUTO_SPLIT_THRESHOLD = 1.5f;
	public static final float WIDTH_AUTO_SPLIT_MARGIN = 0.05f;
	private static final String DEFAULT_SERVER = "http://app.comic-host.example/";
	private static final String DEFAULT_IMAGE_SERVER = "http://img.comic-host.example/";

	public static Context CONTEXT;
	public static AppSQLite DATABASE;
	public static String NAME;
	public static int VERSION_CODE;
	public static String VERSION_NAME;
	// The comic server, from the system property manhua.server (a local stand-in) or the real host.
	public static String URL_BASE = DEFAULT_SERVER;
	/**
	 * Path of the external cache folder, or of the internal one when no external storage is
	 * available.
	 */
	public static String APP_EXTERNAL_CACHE_DIR;
	/**
	 * Plain static flags. Of these, the shown code writes only IS_LISTING, from
	 * ActivityMangaList's onStart and onStop.
	 */
	public static boolean IS_PING = false;
	public static boolean IS_READING = false;
	public static boolean IS_VIEWING = false;
	public static boolean IS_LISTING = false;

	/**
	 * The order is part of the stored setting: getPageZoomMode uses the saved number as an index,
	 * so reordering would change what saved settings mean.
	 */
	public enum ZoomMode {
		FIT_WIDTH_OR_HEIGHT, FIT_WIDTH_AUTO_SPLIT, FIT_WIDTH, FIT_HEIGHT, FIT_SCREEN
	}

	private static RequestQueue sRequestQueue;
	private static ImageLoader sImageLoader;

	@Override
	public void onCreate() {
		super.onCreate();
		CONTEXT = this;
		String server = System.getProperty("manhua.server", DEFAULT_SERVER);
		// A server value without a trailing slash gets one, so joins such as URL_BASE +
		// "Member/Login" form a proper path.
		URL_BASE = server.endsWith("/") ? server : server + "/";
		NAME = getString(R.string.app_name);
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			VERSION_CODE = info.versionCode;
			VERSION_NAME = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// VERSION_CODE keeps its initial 0 when the package lookup fails.
			VERSION_NAME = "";
		}
		// getExternalCacheDir returns null when external storage is not available, hence the
		// internal fallback.
		File cacheDir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
		APP_EXTERNAL_CACHE_DIR = cacheDir.getPath();
		// Any earlier queue is stopped and both lazy singletons are dropped, so the next getter
		// call rebuilds them on this CONTEXT.
		if (sRequestQueue != null) {
			sRequestQueue.stop();
		}
		sRequestQueue = null;
		sImageLoader = null;
		DATABASE = new AppSQLite(this).open();
	}

	/**
	 * Built on first call. Every screen shares this one queue, which is why requests carry tags.
	 */
	public static RequestQueue getRequestQueue() {
		if (sRequestQueue == null) {
			sRequestQueue = Volley.newRequestQueue(CONTEXT);
		}
		return sRequestQueue;
	}

	public static <T> void addToRequestQueue(Request<T> request, String tag) {
		// The tag lets getRequestQueue().cancelAll(tag) drop all of one screen's requests, as
		// ActivityLogin does in onDestroy.
		request.setTag(tag);
		getRequestQueue().add(request);
	}

	public static ImageLoader getImageLoader() {
		if (sImageLoader == null) {
			// With the default sizeOf an LruCache counts entries. This cache therefore holds up to
			// 20 bitmaps whatever their size, and evicts the least recently used.
			final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);
			sImageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
				@Override
				public Bitmap getBitmap(String url) {
					return cache.get(url);
				}

				@Override
				public void putBitmap(String url, Bitmap bitmap) {
					cache.put(url, bitmap);
				}
			});
		}
		return sImageLoader;
	}

	public static SharedPreferences getSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(CONTEXT);
	}

	/**
	 * Missing keys give 0 or empty strings, so a user who never logged in has uid 0.
	 */
	public static Bundle getUserData() {
		SharedPreferences prefs = getSharedPreferences();
		Bundle userData = new Bundle();
		userData.putInt("uid", prefs.getInt("uid", 0));
		userData.putString("uidMD5", prefs.getString("uidMD5", ""));
		userData.putString("userName", prefs.getString("userName", ""));
		userData.putInt("rank", prefs.getInt("rank", 0));
		userData.putInt("expTime", prefs.getInt("expTime", 0));
		return userData;
	}

	public static void setUserData(Bundle userData) {
		// commit writes before returning, so ActivityMain, started right after a login, reads the
		// new uid.
		getSharedPreferences().edit().putInt("uid", userData.getInt("uid")).putString("uidMD5", userData.getString("uidMD5"))
				.putString("userName", userData.getString("userName")).putInt("rank", userData.getInt("rank"))
				.putInt("expTime", userData.getInt("expTime")).commit();
	}

	public static String getLoginMsg() {
		return getSharedPreferences().getString("sLoginMsg", "");
	}

	public static void setLoginMsg(String msg) {
		getSharedPreferences().edit().putString("sLoginMsg", msg).commit();
	}

	public static String getImageServerList() {
		return getSharedPreferences().getString("sImageServerList", DEFAULT_IMAGE_SERVER);
	}

	public static void setImageServerList(String list) {
		getSharedPreferences().edit().putString("sImageServerList", list).commit();
	}

	public static String getImageServerNameList() {
		return getSharedPreferences().getString("sImageServerNameList", "");
	}

	public static void setImageServerNameList(String list) {
		getSharedPreferences().edit().putString("sImageServerNameList", list).commit();
	}

	/** The chosen image server; until the network test chooses one, the first of the list. */
	public static String getImageServer() {
		// Servers in the list are joined by "###". String.split always yields at least one
		// element, so index 0 exists even for an empty list.
		return getSharedPreferences().getString("sImageServer", getImageServerList().split("###")[0]);
	}

	public static void setImageServer(String server) {
		getSharedPreferences().edit().putString("sImageServer", server).commit();
	}

	public static String getImageServerName() {
		return getSharedPreferences().getString("sImageServerName", getImageServerNameList().split("###")[0]);
	}

	public static void setImageServerName(String name) {
		getSharedPreferences().edit().putString("sImageServerName", name).commit();
	}

	/** The folder that holds the offline comics in its "comic" folder. */
	public static String getDataSavePath() {
		// The default is a "manhua" folder at the top of external storage.
		return getSharedPreferences().getString("sDataSavePath", new File(Environment.getExternalStorageDirectory(), "manhua").getPath());
	}

	public static void setDataSavePath(String path) {
		getSharedPreferences().edit().putString("sDataSavePath", path).commit();
	}

	public static int getPageOrientation() {
		// These numeric settings are stored as strings, so they are parsed here, and their
		// defaults are strings too.
		return Integer.parseInt(getSharedPreferences().getString("iPageOrientation", "2"));
	}

	public static ZoomMode getPageZoomMode() {
		// The parsed number indexes ZoomMode.values(), so for example "2" gives FIT_WIDTH.
		return ZoomMode.values()[Integer.parseInt(getSharedPreferences().getString("iPageZoomMode", "0"))];
	}

	public static int getPreloadPages() {
		return Integer.parseInt(getSharedPreferences().getString("iPreloadPages", "2"));
	}

	public static boolean getCutWideImage() {
		return getSharedPreferences().getBoolean("bCutWideImage", false);
	}

	public static boolean getAlwaysDownload() {
		// The stored key is spelled bAllwaysDownload, and the getter must match that spelling.
		return getSharedPreferences().getBoolean("bAllwaysDownload", false);
	}

	public static int getMaxDownloadThread() {
		return Integer.parseInt(getSharedPreferences().getString("iLixianThread", "2"));
	}
}
