/*
 * Takes fetched metadata for an item and copies artist, album and year into the owner's track-info
 * fields. Title and description always come from the item, and the shoutcast text is blanked.
 */
package com.renvafen.josadab;

// callback for the track info: fills in the track-info display values and
// then shows the track-info dialog
final class Audio500819_TrackDetailsDisplay implements TrackInfoListener {

	final Audio500819 owner;
	final AudioItem item;

	Audio500819_TrackDetailsDisplay(Audio500819 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackMetadata trackInfo) {
		owner.removeDialog(3);
		Audio500819.resetTrackInfoState(owner);
		owner.trackInfoTitle = item.title;

		// A null result still shows the dialog, with artist, album and year left empty.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "" ;
			owner.trackInfoAlbum = "" ;
			owner.trackInfoYear = "" ;
		}

		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;

		Audio500819.refreshTrackInfoFields(owner);

		owner.showingTrackInfo = true;
		// Prepared after the fields are refreshed.
		Audio500819.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	}
}
