package com.renvafen.josadab;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a cursor, the play order for shuffle, and the repeat rule that
 * decides what follows a track.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ExpandMode {
		AUTOMATIC,
		MANUAL
	}

	/**
	 * MANUAL is the user's next button; AUTOMATIC is the end of a track, where ONE_TRACK repeats.
	 */
	public enum AdvanceReason {
		MANUAL,
		AUTOMATIC
	}

	/**
	 * The storage key; its part before the first slash is the asset folder of the tracks.
	 */
	String id = "";
	String title = "";
	String author = "";
	String description = "";
	String version = "";
	long date;
	String folder = "";
	String playlistId = "";
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	private List<Integer> shuffledOrder;
	private int currentIndex = -1;

	Playlist(List<AudioItem> items) {
		this.items = items;
		if (!items.isEmpty()) {
			this.currentIndex = 0;
		}
	}

	/**
	 * Playlists have no invariants to check at run time; kept for the callers that ask.
	 */
	static boolean verifyState() {
		return true;
	}

	/**
	 * True when an entry of the resource arrays is a playlist file that expanding replaces with
	 * its tracks.
	 */
	static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(trackTypesResId);
		String[] files = res.getStringArray(filesResId);
		for (int i = 0; i < Math.min(types.length, files.length); i++) {
			if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.PLAYLIST && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	int size() {
		return items.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	boolean isSelectable(int index) {
		return isValidIndex(index) && items.get(index).isPlayable();
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	AudioItem getItem() {
		return getItem(currentIndex);
	}

	String getUrl(int index) {
		return isValidIndex(index) ? items.get(index).url : null;
	}

	int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	int indexOf(String url) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).url.equals(url)) {
				return i;
			}
		}
		return -1;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * Ignores an index outside the list.
	 */
	void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	/**
	 * The same stored playlist, by its storage key.
	 */
	boolean isSameAs(Playlist other) {
		return other != null && id.equals(other.id);
	}

	/**
	 * The same playlist with the same tracks in the same order.
	 */
	boolean isEqualTo(Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof Playlist) || !isSameAs((Playlist) other) || ((Playlist) other).size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.isSameTrack(items.get(i), ((Playlist) other).items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when the two hold at least one of the same item objects.
	 */
	boolean sharesItemsWith(Playlist other) {
		if (other == null) {
			return false;
		}
		for (AudioItem item : other.items) {
			for (AudioItem own : items) {
				if (own == item) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A new random play order that starts at the current track.
	 */
	void shuffle() {
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order);
		if (isValidIndex(currentIndex)) {
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
		shuffledOrder = order;
	}

	private List<Integer> playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (shuffledOrder == null || shuffledOrder.size() != items.size()) {
				shuffle();
			}
			return shuffledOrder;
		}
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		return order;
	}

	/**
	 * Moves to the track that follows in play order. At the end ALL_TRACKS wraps to the first;
	 * OFF stays and returns false. The end of a track under ONE_TRACK keeps the same track.
	 */
	boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		List<Integer> order = playOrder();
		int position = order.indexOf(currentIndex);
		if (position + 1 < order.size()) {
			currentIndex = order.get(position + 1);
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = order.get(0);
			return true;
		}
		return false;
	}

	/**
	 * Moves to the track before in play order; from the first only ALL_TRACKS wraps to the last.
	 */
	boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		List<Integer> order = playOrder();
		int position = order.indexOf(currentIndex);
		if (position > 0) {
			currentIndex = order.get(position - 1);
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = order.get(order.size() - 1);
			return true;
		}
		return false;
	}

	static String folderOf(String storageKey) {
		int slash = storageKey != null ? storageKey.indexOf('/') : -1;
		return slash > 0 ? storageKey.substring(0, slash) : "";
	}

	/**
	 * Reads and writes a playlist as JSON in the app's private files.
	 */
	static class PlaylistReader {
		enum State {
			IDLE,
			READING,
			WRITING,
			DONE,
			FAILED,
			CANCELLED
		}

		volatile State state = State.IDLE;
		/**
		 * When the file was written, in milliseconds since the epoch.
		 */
		long timestamp;
		private Playlist playlist;

		PlaylistReader() {
		}

		PlaylistReader(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isReading() {
			return state == State.READING;
		}

		boolean isWriting() {
			return state == State.WRITING;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		boolean hasFailed() {
			return state == State.FAILED;
		}

		/**
		 * Throws FileNotFoundException for a missing file and IOException for one that is not a
		 * playlist.
		 */
		void load(Context context, String filename) throws IOException {
			state = State.READING;
			StringBuilder text = new StringBuilder();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null && state != State.CANCELLED; ) {
					text.append(line).append('\n');
				}
			}
			if (state == State.CANCELLED) {
				return;
			}
			try {
				JSONObject json = new JSONObject(text.toString());
				JSONArray tracks = json.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					items.add(new AudioItem(track.getString("title"), track.getString("url"), track.getString("description"), AudioItem.Type.fromName(track.getString("type"))));
				}
				Playlist loaded = new Playlist(items);
				loaded.id = json.getString("id");
				loaded.title = json.getString("title");
				loaded.author = json.getString("author");
				loaded.description = json.getString("description");
				loaded.version = json.getString("version");
				loaded.date = json.getLong("date");
				loaded.folder = json.getString("folder");
				loaded.playlistId = json.getString("playlistId");
				loaded.setCurrentIndex(json.getInt("currentIndex"));
				timestamp = json.getLong("timestamp");
				playlist = loaded;
				state = State.DONE;
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException("Not a playlist: " + filename, e);
			}
		}

		Playlist getPlaylist(Context context) {
			return playlist;
		}

		void save(Context context, String filename) throws IOException {
			state = State.WRITING;
			try {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("title", item.title).put("url", item.url).put("description", item.description).put("type", item.type.name()));
				}
				timestamp = System.currentTimeMillis();
				JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id).put("title", playlist.title)
						.put("author", playlist.author).put("description", playlist.description).put("version", playlist.version)
						.put("date", playlist.date).put("folder", playlist.folder).put("playlistId", playlist.playlistId)
						.put("currentIndex", playlist.currentIndex).put("tracks", tracks);
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
				state = State.DONE;
			} catch (JSONException | IOException e) {
				state = State.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}
	}

	/**
	 * Builds a playlist from the resource arrays. An entry of type playlist is an M3U file (an
	 * asset in the folder, or a URL) and is replaced by the tracks it lists; one that can't be
	 * read adds none. Other entries become tracks as they are.
	 */
	static class PlaylistExpander {
		enum State {
			PENDING,
			RUNNING,
			DONE,
			CANCELLED
		}

		Context context;
		String storageKey;
		String id = "";
		String title = "";
		String author = "";
		String description = "";
		String version = "";
		long date;
		String playlistId;
		ExpandMode expandMode = ExpandMode.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		private volatile State state = State.PENDING;

		PlaylistExpander(Context context) {
			this.context = context;
		}

		PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title != null ? title : "";
		}

		boolean isPending() {
			return state == State.PENDING;
		}

		boolean isRunning() {
			return state == State.RUNNING;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		void cancel() {
			state = State.CANCELLED;
		}

		PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
			Resources res = context.getResources();
			this.context = context;
			return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId), res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
		}

		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (state == State.PENDING) {
				state = State.RUNNING;
			}
			for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
				AudioItem.Type type = AudioItem.Type.fromName(entry(trackTypes, i));
				if (type == AudioItem.Type.PLAYLIST) {
					tracks.addAll(readPlaylistFile(files[i]));
				} else {
					tracks.add(new AudioItem(entry(titles, i), files[i], entry(descriptions, i), type));
				}
			}
			if (state != State.CANCELLED) {
				state = State.DONE;
			}
			return this;
		}

		/**
		 * Null when cancelled.
		 */
		Playlist build() {
			if (state == State.CANCELLED) {
				return null;
			}
			Playlist playlist = new Playlist(new ArrayList<AudioItem>(tracks));
			playlist.id = storageKey != null ? storageKey : id;
			playlist.folder = folderOf(playlist.id);
			playlist.playlistId = playlistId != null ? playlistId : playlist.id;
			playlist.title = title;
			playlist.author = author;
			playlist.description = description;
			playlist.version = version;
			playlist.date = date;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}

		private static String entry(String[] values, int index) {
			return values != null && index < values.length ? values[index] : "";
		}

		private List<AudioItem> readPlaylistFile(String file) {
			List<AudioItem> listed = new ArrayList<AudioItem>();
			String folder = folderOf(storageKey != null ? storageKey : id);
			try (InputStream stream = Uri.parse(file).getScheme() != null ? new URL(file).openStream()
					: context.getAssets().open(folder.length() > 0 ? folder + "/" + file : file);
				 BufferedReader in = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
				String nextTitle = "";
				for (String line; (line = in.readLine()) != null; ) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						nextTitle = line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1).trim() : "";
					} else if (line.length() > 0 && !line.startsWith("#")) {
						listed.add(new AudioItem(nextTitle.length() > 0 ? nextTitle : line, line, "", AudioItem.Type.AUDIO));
						nextTitle = "";
					}
				}
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
				listed.clear();
			}
			return listed;
		}
	}
}
