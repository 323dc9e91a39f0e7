package com.renvafen.josadab;

/**
 * Whether cached files can be read and new downloads made: both need the cache's storage.
 */
final class CacheConditions {
	private CacheConditions() {
	}

	static boolean filesAvailable() {
		return CachePreferences.isCacheAvailable();
	}

	static boolean downloadsAllowed() {
		return CachePreferences.isCacheAvailable();
	}
}
