package com.obmeren.twicebdz;

import android.os.Environment;

import java.io.File;

/**
 * The audio cache's switches and its folder on external storage.
 */
public final class CacheSettings {
	private CacheSettings() {
	}

	/** True when external storage, which holds the cache folder, is mounted. */
	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isEnabled() {
		return true;
	}

	public static boolean isAutoDownloadEnabled() {
		return false;
	}

	/** The folder the downloaded audio files go to. */
	public static String getCacheDir() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.obmeren.twicebdz/cache/audio").getPath();
	}
}
