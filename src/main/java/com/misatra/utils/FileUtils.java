/*
 * Saves image bytes under the app's data save path and deletes or moves folder trees recursively.
 */
package com.misatra.utils;

import com.misatra.manhua.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileUtils {
	private FileUtils() {
	}

	/** Stores an image under App.getDataSavePath(); the key is its path there. */
	public static boolean saveImage(byte[] data, String key) {
		// The key may contain slashes, which become subfolders; unlike AppCache keys, it is not
		// flattened.
		File file = new File(App.getDataSavePath(), key);
		File dir = file.getParentFile();
		if (!dir.exists() && !dir.mkdirs()) {
			return false;
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
			return true;
		} catch (IOException e) {
			AppUtils.logE(FileUtils.class, e.getMessage());
			return false;
		}
	}

	/** Deletes a file, or a folder with all it holds. */
	public static boolean DeleteFolder(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return false;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				// Children go first because a folder must be empty before File.delete can remove
				// it; their results are not checked.
				DeleteFolder(child.getPath());
			}
		}
		// The result reflects only the top file or folder.
		return file.delete();
	}

	/** Moves a folder, merging it into one that is already there. */
	public static boolean mvFolder(String from, String to) {
		File source = new File(from);
		File target = new File(to);
		if (!source.exists()) {
			return false;
		}
		target.getParentFile().mkdirs();
		// A single rename is tried only when nothing is at the target; otherwise the contents are
		// merged one by one.
		if (!target.exists() && source.renameTo(target)) {
			return true;
		}
		boolean moved = true;
		if (source.isDirectory()) {
			target.mkdirs();
			for (File child : source.listFiles()) {
				moved &= mvFolder(child.getPath(), new File(target, child.getName()).getPath());
			}
			// The source folder is removed only after its children moved; any failed child makes
			// the result false.
			return source.delete() && moved;
		}
		return source.renameTo(target);
	}
}
