/*
 * Records a finished download in a named cache map and writes that map to the app's file of the
 * same name, while running as a foreground service. It uses the map registered in
 * AudioCacheService, or else reads or creates one and registers it, so later requests share that
 * same map object. The outcome goes out as a local broadcast that carries all the request's
 * extras.
 */
package com.renvafen.josadab;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks a finished download in a cache map other than the active one and writes
 * that map's file. Broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		startForeground(NotificationIdGenerator.next(), new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
		String filename = intent.getStringExtra("com.renvafen.josadab.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.renvafen.josadab.extra.KEY");
		String path = intent.getStringExtra("com.renvafen.josadab.extra.PATH");
		String result = "ERROR";
		// Any other action skips the update and broadcasts ERROR.
		if ("com.renvafen.josadab.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			try {
				File file = getFileStreamPath(filename);
				AudioCacheMap map = AudioCacheService.getCacheMap(filename);
				if (map == null) {
					map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
					AudioCacheService.putCacheMap(filename, map);
				}
				// Only the file's name is stored, and getFilePath joins it with the cache
				// directory; setStatus also notifies the map's statusListener when one is set.
				map.setFileName(key, new File(path).getName());
				map.setCached(key, true);
				map.setStatus(key, CacheItem.Status.DOWNLOADED);
				map.write(file);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		stopForeground(true);
		Intent broadcast = new Intent("com.renvafen.josadab.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
