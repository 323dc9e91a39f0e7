/*
 * Deletes each given path on a background thread, then reports one combined result to the callback
 * on the main thread.
 */
package com.renvafen.josadab;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports whether all of them are gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface DeleteCallback {
		void onDeleteResult(boolean result);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			File file = new File(path);
			// A path counts as removed if deleting works or the file is already absent; any single
			// failure makes the result false.
			deleted &= file.delete() || !file.exists();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onDeleteResult(result);
	}
}
