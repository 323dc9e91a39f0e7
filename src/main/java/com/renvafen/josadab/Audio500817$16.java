package com.renvafen.josadab;

/**
 * Track info callback. On success it hands the info to the activity for this item.
 */
final class Audio500817$16 implements ShoutcastMetadataTask.Listener {
	final Audio500817 audio;
	final AudioItem item;

	Audio500817$16( Audio500817 audio, AudioItem item ) {
		this.audio = audio; this.item = item;
	}

	@Override
	public final void onMetadataLoaded( TrackMetadata info ) {
		this.audio.onTrackInfoLoaded( this.item, info );
	}

	@Override
	public final void onError( String response, int statusCode ) {
		// Only status codes -3 and -1 keep the response as error text. Other failures leave
		// trackInfoError unchanged.
		if ( statusCode == -3 || statusCode == -1 ) {
			this.audio.trackInfoError = response;
		}
	}
}
