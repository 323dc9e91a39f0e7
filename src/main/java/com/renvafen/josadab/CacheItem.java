package com.renvafen.josadab;

/**
 * The cache's record of one URL: whether its file is saved, its download or play status, and
 * the file's name in the cache directory.
 */
public class CacheItem {

	public enum Status {
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		READY,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	private static final CacheItem EMPTY = new CacheItem();

	boolean saved;
	Status status = Status.NONE;
	String filePath = "";
	int progress;

	/**
	 * The shared record of a URL the cache does not hold.
	 */
	static CacheItem empty() {
		return EMPTY;
	}
}
