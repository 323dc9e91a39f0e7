package com.renvafen.josadab;

/**
 * Closes dialog 3, fills the info fields from the details and the item, and then shows dialog 2.
 */
final class Audio500817$17 implements TrackInfoListener {
	final Audio500817 audio;
	final AudioItem item;

	Audio500817$17( Audio500817 audio, AudioItem item ) {
		this.audio = audio; this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded( TrackMetadata details ) {
		this.audio.removeDialog( 3 );
		this.audio.clearPendingTrackInfo();
		this.audio.infoName = this.item.title;
		// Null details yield empty strings, so formatTrackInfo never gets a null title, artist or
		// album.
		if ( details != null ) {
			this.audio.infoTitle = details.title;
			this.audio.infoArtist = details.artist;
			this.audio.infoAlbum = details.album;
		} else {
			this.audio.infoTitle = "";
			this.audio.infoArtist = "";
			this.audio.infoAlbum = "";
		}
		this.audio.infoComment = "";
		this.audio.infoUrl = this.item.url;
		this.audio.formatTrackInfo();
		// This is set before updateViews and showDialog so both see the info as ready.
		this.audio.trackInfoReady = true;
		this.audio.updateViews();
		this.audio.showDialog( 2 );
	}
}
