package com.renvafen.josadab;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file with an HTTP GET.
 */
final class HttpDownloader {

	interface ProgressCallback {
		/**
		 * Bytes between two onProgress calls.
		 */
		int getProgressInterval();

		/**
		 * Returns true to stop the download.
		 */
		boolean onProgress(long progressBytes);

		void setTotalBytes(long totalBytes);
	}

	private HttpDownloader() {
	}

	/**
	 * Writes to a .part file beside the target and renames it once complete; a stop through the
	 * callback leaves no file. Throws for an HTTP error status and for a MIME type in
	 * unacceptableMimeTypes.
	 */
	static void download(String url, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int status = connection.getResponseCode();
			if (status >= 400) {
				throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
			}
			String mimeType = connection.getContentType() != null ? connection.getContentType().split(";")[0].trim().toLowerCase() : "";
			if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
				throw new IOException("Unacceptable content type " + mimeType);
			}
			callback.setTotalBytes(connection.getContentLengthLong());
			File part = new File(file.getPath() + ".part");
			long done = 0;
			long reported = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
					done += n;
					if (done - reported >= callback.getProgressInterval()) {
						reported = done;
						if (callback.onProgress(done)) {
							out.close();
							part.delete();
							return;
						}
					}
				}
			}
			if (callback.onProgress(done)) {
				part.delete();
				return;
			}
			if (file.exists()) {
				file.delete();
			}
			if (!part.renameTo(file)) {
				throw new IOException("Unable to write " + file);
			}
		} finally {
			connection.disconnect();
		}
	}
}
