package com.renvafen.josadab;

/**
 * Hears what happens to the audio cache.
 */
public interface AudioCacheListener {

	interface StatusListener {
		void onStatusChanged(String key, CacheItem.Status status);
	}
}
