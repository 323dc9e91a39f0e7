/*
 * Copies a track's audio into a new MediaStore audio entry and makes that entry the default sound
 * of the requested type, with each request handled on the IntentService worker thread.
 * onHandleIntent reads the item, folder and type extras and hands them to setSound. setSound
 * inserts the MediaStore row first, then copies the bytes from the app's assets or the item's URL,
 * then changes the default. A failed copy removes the row again. The outcome goes out as one local
 * broadcast, RINGTONE_SET with the new URI or ERROR with the exception's message.
 */
package com.renvafen.josadab;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track's audio into the public Ringtones, Notifications or Alarms folder, adds it to
 * MediaStore as that kind of sound and makes it the default of its RingtoneManager type (1, 2 or
 * 4). Broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Every extra and action name is built from this prefix, so senders and receivers must use the
	 * same string.
	 */
	private static final String PREFIX = "com.renvafen.josadab.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type extra falls back to TYPE_RINGTONE.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result = new Intent();
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// The type is added before the attempt, so both the success broadcast and the error
		// broadcast carry it.
		result.putExtra(PREFIX + "RINGTONE_TYPE", type);
		try {
			Uri uri = setSound(item, folder, type);
			result.setAction(PREFIX + "RINGTONE_SET");
			result.putExtra(PREFIX + "URI", uri.toString());
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			result.setAction(PREFIX + "ERROR");
			result.putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private Uri setSound(AudioItem item, String folder, int type) throws IOException {
		// Notification and alarm each get their own public folder, and any other type value goes
		// to Ringtones.
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		String name = Uri.parse(item.url).getLastPathSegment();
		// The name is the URL's last path segment, for example "bell.mp3" from "tones/bell.mp3".
		// An absent or empty segment falls back to the item's title.
		name = name != null && name.length() > 0 ? name : item.title;
		String mimeType = URLConnection.guessContentTypeFromName(name);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// The MIME type is guessed from the name's extension, and "audio/mpeg" is used when
		// nothing is guessed.
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		// For each of the three known types exactly one of these flags is true, which files the
		// sound under that kind only.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		// From Android 10 MediaStore places the file in the public folder; before, the app does.
		File file = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
		} else {
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			// The folder is created only when it is missing. Failing to create it throws before
			// any MediaStore row exists, so there is nothing to clean up.
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("Unable to create " + dir);
			}
			file = new File(dir, name);
			// Before Android 10, DATA points the row at the file that the app writes itself.
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		}
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		// A null insert result becomes an IOException, which onHandleIntent reports as ERROR.
		if (uri == null) {
			throw new IOException(getString(R.string.unable_to_set_ringtone, name));
		}
		// An asset is opened under the folder when one is given: folder "Audio" with url "a.mp3"
		// opens "Audio/a.mp3", and a null or empty folder opens the url alone. Other items are
		// streamed from their URL. Output goes to the app's own file before Android 10 and
		// otherwise to the stream MediaStore opens for the new row.
		try (InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url) : new URL(item.url).openStream();
			 OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		} catch (IOException | RuntimeException e) {
			// A failed copy leaves no sound behind.
			getContentResolver().delete(uri, null, null);
			if (file != null) {
				file.delete();
			}
			// The copy's own exception is rethrown after cleanup, so the ERROR broadcast carries
			// its message.
			throw e;
		}
		// The default changes only after the whole copy has succeeded.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return uri;
	}
}
