package com.renvafen.josadab;

import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records by URL, kept as JSON in a file of the app. Status changes go to
 * statusListener.
 */
public class AudioCacheMap {

	interface MapListener {
		void onFileDelete(String itemKey, String filePath, boolean success);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	MapListener deleteListener;
	AudioCacheListener.StatusListener statusListener;
	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

	AudioCacheMap(MapListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	private CacheItem itemFor(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	boolean hasItem(String key) {
		return key != null && items.containsKey(key);
	}

	CacheItem getItem(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item : CacheItem.empty();
	}

	CacheItem.Status getStatus(String key) {
		return getItem(key).status;
	}

	boolean isCached(String key) {
		return getItem(key).saved;
	}

	void setStatus(String key, CacheItem.Status status) {
		itemFor(key).status = status;
		if (statusListener != null) {
			statusListener.onStatusChanged(key, status);
		}
	}

	void setCached(String key, boolean saved) {
		itemFor(key).saved = saved;
	}

	void setProgress(String key, int progress) {
		itemFor(key).progress = progress;
	}

	void setFileName(String key, String fileName) {
		itemFor(key).filePath = fileName;
	}

	String getDirectory() {
		return CachePreferences.getCacheDirectory().getAbsolutePath();
	}

	/**
	 * The file's path in the cache directory; empty without a file name.
	 */
	String getFilePath(String key) {
		String name = getItem(key).filePath;
		return name.length() > 0 ? new File(getDirectory(), name).getAbsolutePath() : "";
	}

	/**
	 * The URL's own file name, prefixed with its hash so that two URLs never share a file.
	 */
	String createFileName(String url) {
		return Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
	}

	/**
	 * Adds the records this map lacks, and takes the other's record where only that one holds a
	 * saved file. Where both hold a saved file for a URL, this map's file is kept and the other
	 * one deleted.
	 */
	void mergeFrom(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			CacheItem own = items.get(entry.getKey());
			if (own == null || (!own.saved && entry.getValue().saved)) {
				items.put(entry.getKey(), entry.getValue());
			} else if (own.saved && entry.getValue().saved && !own.filePath.equals(entry.getValue().filePath)) {
				File duplicate = new File(getDirectory(), entry.getValue().filePath);
				boolean deleted = duplicate.delete();
				if (deleteListener != null) {
					deleteListener.onFileDelete(entry.getKey(), duplicate.getAbsolutePath(), deleted);
				}
			}
		}
	}

	static AudioCacheMap read(File file) throws IOException {
		try {
			JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			AudioCacheMap map = new AudioCacheMap(null);
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String key = keys.next();
				JSONObject record = json.getJSONObject(key);
				CacheItem item = new CacheItem();
				item.saved = record.getBoolean("saved");
				item.status = CacheItem.Status.valueOf(record.getString("status"));
				item.filePath = record.getString("file");
				item.progress = record.getInt("progress");
				map.items.put(key, item);
			}
			return map;
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException("Not a cache map: " + file, e);
		}
	}

	void write(File file) throws IOException {
		try {
			JSONObject json = new JSONObject();
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				json.put(entry.getKey(), new JSONObject().put("saved", item.saved).put("status", item.status.name()).put("file", item.filePath).put("progress", item.progress));
			}
			try (OutputStream out = new FileOutputStream(file)) {
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
