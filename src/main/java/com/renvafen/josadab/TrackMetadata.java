package com.renvafen.josadab;

/**
 * What a track-info request found: a track's tags, or a Shoutcast station's status.
 */
final class TrackMetadata {
	private static final TrackMetadata EMPTY = new TrackMetadata();

	String title = "";
	String artist = "";
	String album = "";
	String year = "";

	int currentListeners;
	int onlineFlag;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	int bitrate;
	String songTitle = "";

	/**
	 * The shared instance for a source that answered with nothing to show.
	 */
	static TrackMetadata empty() {
		return EMPTY;
	}

	String getStreamName() {
		return songTitle;
	}
}
