package com.renvafen.josadab;

import android.os.Environment;

import java.io.File;

/**
 * Where the audio cache keeps its files, on external storage.
 */
final class CachePreferences {
	private CachePreferences() {
	}

	static boolean isCacheAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	static File getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "AudioCache");
	}
}
