/*
 * Runnable that fills the owner's track-info fields for an item from its title and description
 * alone, blanking artist, album, year and the shoutcast text, then flags track info as showing and
 * shows dialog 2.
 */
package com.renvafen.josadab;

final class Audio500819_ItemInfoDisplay implements Runnable {

	final Audio500819 owner;
	final AudioItem item;

	Audio500819_ItemInfoDisplay(Audio500819 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {

		owner.removeDialog(3);
		Audio500819.resetTrackInfoState(owner);

		// Prepared before the fields are filled.
		Audio500819.prepareTrackInfoDialog(owner);

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "" ;
		owner.trackInfoAlbum = "" ;
		owner.trackInfoYear = "" ;

		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;

		Audio500819.refreshTrackInfoFields(owner);

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
