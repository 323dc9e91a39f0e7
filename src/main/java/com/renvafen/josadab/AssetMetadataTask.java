/*
 * Reads a track's tags from an asset on a background thread, using the first descriptor passed to
 * execute and closing it once reading ends.
 */
package com.renvafen.josadab;

import android.content.res.AssetFileDescriptor;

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
		// The try closes the descriptor even when reading fails; an IOException yields a null
		// result.
		try (AssetFileDescriptor descriptor = descriptors[0]) {
			return readTags(retriever -> retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength()));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
