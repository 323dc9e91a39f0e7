package com.renvafen.josadab;

import java.util.HashMap;

/**
 * Reads the tags of a track at a URL.
 */
class UrlMetadataTask extends ProgressTask<String> {

	UrlMetadataTask(TrackInfoListener listener, Runnable failure) {
		super(listener, failure);
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		return readTags(retriever -> retriever.setDataSource(urls[0], new HashMap<String, String>()));
	}
}
