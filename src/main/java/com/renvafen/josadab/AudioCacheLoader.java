package com.renvafen.josadab;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache map file of the app into AudioCacheService's registry under its name. Broadcasts
 * LOADED, FILE_NOT_FOUND or ERROR with the name and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.renvafen.josadab.extra.FILENAME");
		File file = getFileStreamPath(filename);
		String result;
		if (!file.exists()) {
			result = "FILE_NOT_FOUND";
		} else {
			try {
				AudioCacheService.putCacheMap(filename, AudioCacheMap.read(file));
				result = "LOADED";
			} catch (IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("com.renvafen.josadab.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.renvafen.josadab.extra.FILENAME", filename);
		broadcast.putExtra("com.renvafen.josadab.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.renvafen.josadab.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
