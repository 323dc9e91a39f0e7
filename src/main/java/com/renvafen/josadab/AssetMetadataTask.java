package com.renvafen.josadab;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset through its file descriptor, which it closes.
 */
class AssetMetadataTask extends ProgressTask<AssetFileDescriptor> {

	AssetMetadataTask(TrackInfoListener listener, Runnable failure) {
		super(listener, failure);
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(descriptors[0].getFileDescriptor(), descriptors[0].getStartOffset(), descriptors[0].getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				retriever.release();
				descriptors[0].close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
