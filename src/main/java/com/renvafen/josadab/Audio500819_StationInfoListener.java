package com.renvafen.josadab;

// status listener for a track-metadata fetch: shows the fetched metadata for
// the item, and keeps the raw response for the error codes -1 and -3
final class Audio500819_StationInfoListener
		implements ShoutcastMetadataTask.Listener {

	final Audio500819 owner;
	final AudioItem item;

	Audio500819_StationInfoListener(Audio500819 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		owner.onShoutcastInfoLoaded(item, metadata);
	}

	@Override
	public final void onError(String invalidHTML, int errorCode) {
		switch (errorCode) {
			case -1:
			case -3:
				owner.lastMetadataHtml = invalidHTML;
				break;

		}
	}
}
