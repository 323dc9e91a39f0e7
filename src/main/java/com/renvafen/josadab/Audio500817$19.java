package com.renvafen.josadab;

import android.widget.Toast;

final class Audio500817$19 implements Runnable {
	final Audio500817 audio;

	Audio500817$19( Audio500817 audio ) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast. No info fields are changed.
		this.audio.removeDialog( 3 );
		Toast.makeText( this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
