package com.renvafen.josadab;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Writes the registered cache map of a name to the app's file of that name. Broadcasts SAVED, or
 * ERROR when no map is registered or the file can't be written.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Started as a foreground service, so it shows its notification while it writes.
		startForeground(NotificationIdGenerator.next(), new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
		String filename = intent.getStringExtra("com.renvafen.josadab.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		if (map != null) {
			try {
				File part = getFileStreamPath(filename + ".part");
				map.write(part);
				if (part.renameTo(getFileStreamPath(filename))) {
					result = "SAVED";
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		stopForeground(true);
		Intent broadcast = new Intent("com.renvafen.josadab.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.renvafen.josadab.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
