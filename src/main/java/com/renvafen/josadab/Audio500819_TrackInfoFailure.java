/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.renvafen.josadab;

import android.widget.Toast;

final class Audio500819_TrackInfoFailure implements Runnable {

	final Audio500819 owner;

	Audio500819_TrackInfoFailure(Audio500819 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
