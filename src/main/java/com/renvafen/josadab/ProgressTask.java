package com.renvafen.josadab;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info request that runs while the progress dialog shows. Its result goes to the
 * listener; a source that can't be read gives null, which goes to the failure task when there is
 * one. A ShoutcastMetadataTask.Listener also hears the error code first.
 */
abstract class ProgressTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {
	private final TrackInfoListener listener;
	private final Runnable failure;
	String errorResponse;
	int errorCode;

	ProgressTask(TrackInfoListener listener, Runnable failure) {
		this.listener = listener;
		this.failure = failure;
	}

	@Override
	protected void onPostExecute(TrackMetadata result) {
		if (errorCode != 0 && listener instanceof ShoutcastMetadataTask.Listener) {
			((ShoutcastMetadataTask.Listener) listener).onError(errorResponse, errorCode);
		}
		if (result == null && failure != null) {
			failure.run();
		} else {
			listener.onTrackInfoLoaded(result);
		}
	}

	interface TagSource {
		void open(MediaMetadataRetriever retriever);
	}

	/**
	 * The title, artist, album and year tags of a source; the empty instance when it has none,
	 * null when it can't be read.
	 */
	static TrackMetadata readTags(TagSource source) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			source.open(retriever);
			TrackMetadata tags = new TrackMetadata();
			tags.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
			tags.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
			tags.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
			tags.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
			return (tags.title + tags.artist + tags.album + tags.year).length() == 0 ? TrackMetadata.empty() : tags;
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value != null ? value.trim() : "";
	}
}
