package com.renvafen.josadab;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a Shoutcast station's status from its /7.html page, whose body is one line: current
 * listeners, stream status, peak listeners, max listeners, unique listeners, bitrate, song title.
 * A reply without such a body reports -1, one with too few or non-numeric fields -3, and both end
 * with the empty metadata; a station that can't be reached reports -2 and gives null.
 */
class ShoutcastMetadataTask extends ProgressTask<String> {

	interface Listener extends TrackInfoListener {
		void onMetadataLoaded(TrackMetadata metadata);

		void onError(String response, int errorCode);

		@Override
		default void onTrackInfoLoaded(TrackMetadata info) {
			onMetadataLoaded(info);
		}
	}

	ShoutcastMetadataTask(Listener listener) {
		super(listener, null);
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		String reply;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
			// Shoutcast servers answer 7.html to browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0 && out.size() < 65536; ) {
					out.write(buffer, 0, n);
				}
				reply = out.toString(StandardCharsets.ISO_8859_1.name());
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			errorResponse = e.getMessage();
			errorCode = -2;
			return null;
		}
		return parse(reply);
	}

	TrackMetadata parse(String reply) {
		String lower = reply.toLowerCase();
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>");
		if (start < 0 || end < start) {
			errorResponse = reply;
			errorCode = -1;
			return TrackMetadata.empty();
		}
		String[] fields = reply.substring(start + 6, end).trim().split(",", 7);
		try {
			if (fields.length < 7) {
				throw new NumberFormatException("fields: " + fields.length);
			}
			TrackMetadata metadata = new TrackMetadata();
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.onlineFlag = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
			metadata.songTitle = fields[6].trim();
			return metadata;
		} catch (NumberFormatException e) {
			errorResponse = reply;
			errorCode = -3;
			return TrackMetadata.empty();
		}
	}
}
