/*
 * Picks storage paths for the app: a root under external storage while it is mounted, otherwise
 * the app's private data directory, and a cache directory that prefers the external cache.
 */
package com.tellafen.crypto.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileUtil {
	
	public static String getDefaultRoot(Context c) {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return Environment.getExternalStorageDirectory() + "/tellafen";
		}
		// Unlike the external root, this path ends with a slash, so callers appending file names
		// see two different forms.
		return "/data/data/" + c.getPackageName() + "/";
	}
	
	public static String getDefaultCacheDir(Context c) {
		File cacheDir = c.getExternalCacheDir();
		// getExternalCacheDir returns null when external storage is unavailable, so the internal
		// cache is used instead.
		if (cacheDir == null) {
			cacheDir = c.getCacheDir();
		}
		
		return cacheDir.getPath();
	}
}
