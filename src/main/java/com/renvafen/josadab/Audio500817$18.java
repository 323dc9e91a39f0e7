package com.renvafen.josadab;

/**
 * Shows dialog 2 with only the item's name and url. Title, artist, album and comment are empty.
 */
final class Audio500817$18 implements Runnable {
	final Audio500817 audio;
	final AudioItem item;

	Audio500817$18( Audio500817 audio, AudioItem item ) {
		this.audio = audio; this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog( 3 );
		this.audio.clearPendingTrackInfo();
		// Views are refreshed here before the fields are filled and before trackInfoReady is set.
		this.audio.updateViews();
		this.audio.infoName = this.item.title;
		this.audio.infoTitle = "";
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoComment = "";
		this.audio.infoUrl = this.item.url;
		this.audio.formatTrackInfo();
		this.audio.trackInfoReady = true;
		this.audio.showDialog( 2 );
	}
}
