package com.renvafen.josadab;

/**
 * Receives a track-info request's result on the main thread.
 */
interface TrackInfoListener {
	void onTrackInfoLoaded(TrackMetadata info);
}
