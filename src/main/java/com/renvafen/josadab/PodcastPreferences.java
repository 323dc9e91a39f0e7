package com.renvafen.josadab;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Playback preferences shared by the audio screens.
 */
final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/**
	 * STREAM unless another player type was stored under "player_type".
	 */
	static PlayerType getPlayerType(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE);
		return PlayerType.valueOf(preferences.getString("player_type", PlayerType.STREAM.name()));
	}
}
