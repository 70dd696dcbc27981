/*
 * Reads and writes flat cache files in a per-call subfolder of the app's external cache dir. Every
 * key is mapped to a file name by getFileName, so callers elsewhere can find a file from the same
 * key.
 */
package com.misatra.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.misatra.manhua.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files under App.APP_EXTERNAL_CACHE_DIR/<dir>/, one a key, named by getFileName(key).
 */
public final class AppCache {
	private AppCache() {
	}

	/** A key such as "comic/cover/1/007.jpg" is stored flat as "comic_cover_1_007.jpg". */
	public static String getFileName(String key) {
		// Keys that differ only by '/' against '_' map to the same file.
		return key.replace('/', '_');
	}

	public static File getCacheFile(String key, String dir) {
		return new File(new File(App.APP_EXTERNAL_CACHE_DIR, dir), getFileName(key));
	}

	public static boolean writeCache(byte[] data, String key, String dir) {
		File file = getCacheFile(key, dir);
		// The mkdirs result is ignored; if the folder is still missing, opening the stream throws
		// and writeCache returns false.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
			return true;
		} catch (IOException e) {
			AppUtils.logE(AppCache.class, e.getMessage());
			return false;
		}
	}

	public static void putBitmap(Bitmap bitmap, String key, String dir) {
		File file = getCacheFile(key, dir);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			AppUtils.logE(AppCache.class, e.getMessage());
		}
	}

	public static Bitmap getBitmap(String key, String dir) {
		File file = getCacheFile(key, dir);
		// Gives null when the file is absent, and also when BitmapFactory cannot decode it.
		return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}
}
