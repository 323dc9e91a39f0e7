/*
 * Plays one playlist at a time through a single MediaPlayer that is released and rebuilt for each
 * track. play moves the playlist's cursor, opens the asset or URL and prepares asynchronously, and
 * onPrepared seeks to startPosition and starts. Every state change goes through setState, which
 * mirrors the state into the playlist and broadcasts STATE_CHANGED. The static running reference
 * lets onPlaylistLoaded, posted to the main thread, start a PLAY that waited for another playlist
 * to load.
 */
package com.renvafen.josadab;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of a playlist with MediaPlayer: an asset from the playlist's folder, or a URL.
 * Screens bind to it for its state and drive it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT
 * intents; it reports through local broadcasts.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState {
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	private static final String ACTION_PREFIX = "com.renvafen.josadab.audio.action.";
	private static final String BROADCAST_PREFIX = "com.renvafen.josadab.broadcast.";
	private static final String EXTRA_PREFIX = "com.renvafen.josadab.extra.";

	/**
	 * Set in onCreate and cleared in onDestroy only while it is still this instance, so the static
	 * callbacks reach the live service or none.
	 */
	private static AudioService running;

	/**
	 * Where the next track starts, in milliseconds.
	 */
	int startPosition;
	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	/**
	 * Set while a PLAY for another playlist waits for that playlist to load.
	 */
	private boolean autoPlay;
	/**
	 * The track index a waiting PLAY asked for; it stays -1 until such a PLAY arrives.
	 */
	private int autoPlayIndex = -1;
	private LocalBroadcastManager broadcastManager;

	/**
	 * A manager loaded a playlist: a PLAY that waits for it starts now.
	 */
	static void onPlaylistLoaded(final Playlist loaded) {
		// The check runs when the post runs, so a service destroyed in the meantime is seen as
		// null; a null or empty playlist leaves autoPlay set.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = running;
				if (service != null && service.autoPlay && loaded != null && loaded.size() > 0) {
					service.setPlaylist(loaded);
					service.autoPlay = false;
					service.play(service.autoPlayIndex);
				}
			}
		});
	}

	/**
	 * An expanded playlist is handled exactly like a loaded one.
	 */
	static void onPlaylistExpanded(Playlist expanded) {
		onPlaylistLoaded(expanded);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		running = this;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (running == this) {
			running = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (playAction().equals(action)) {
			// Without TRACK_INDEX, the playlist's current track is used, or 0 before any playlist
			// is set.
			int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
			// Both the id and the load intent must be given and the id must differ from the
			// current playlist's; for example, id B while A is set loads B first, while id A plays
			// from A at once.
			if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
				// Another playlist: it is loaded first, and onPlaylistLoaded plays the track.
				autoPlay = true;
				autoPlayIndex = index;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// A canceled load intent drops the wait, so a later load starts nothing.
					autoPlay = false;
				}
			} else if (state == PlaybackState.Paused && playlist != null && index == playlist.getCurrentIndex()) {
				// A PLAY for the paused current track resumes where it stopped instead of
				// rebuilding the player.
				player.start();
				setState(PlaybackState.Playing);
			} else {
				play(index);
			}
		} else if (pauseAction().equals(action)) {
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (stopAction().equals(action)) {
			stop();
		} else if (previousAction().equals(action)) {
			if (playlist != null && playlist.previous()) {
				moved();
			}
		} else if (nextAction().equals(action)) {
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				moved();
			}
		}
		return START_NOT_STICKY;
	}

	String playAction() {
		return ACTION_PREFIX + "PLAY";
	}

	String pauseAction() {
		return ACTION_PREFIX + "PAUSE";
	}

	String stopAction() {
		return ACTION_PREFIX + "STOP";
	}

	String previousAction() {
		return ACTION_PREFIX + "PREVIOUS";
	}

	String nextAction() {
		return ACTION_PREFIX + "NEXT";
	}

	/**
	 * The cursor moved: while stopped nothing starts and the screens redraw the list; else the
	 * new track plays.
	 */
	private void moved() {
		if (state == PlaybackState.Stopped) {
			// Re-sending the unchanged state broadcasts STATE_CHANGED so the screens redraw the
			// moved cursor.
			setState(state);
		} else {
			play(playlist.getCurrentIndex());
		}
	}

	private void play(int index) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		// Missing items, items without a url and PLAYLIST entries are skipped without notice, and
		// the current player keeps running.
		if (item == null || !item.isPlayable()) {
			return;
		}
		playlist.setCurrentIndex(index);
		// The old player is released before currentItem changes, so only one MediaPlayer exists at
		// a time.
		releasePlayer();
		currentItem = item;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// An asset is looked up in the playlist's folder when it has one; for example,
				// folder music with url a.mp3 opens music/a.mp3.
				String path = playlist.folder.length() > 0 ? playlist.folder + "/" + item.url : item.url;
				AssetFileDescriptor descriptor = getAssets().openFd(path);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				descriptor.close();
			} else {
				player.setDataSource(item.url);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A source that can't be opened stops playback and broadcasts ERROR with the track's
			// title.
			failed(item);
			return;
		}
		// TRACK_CHANGED and NOW_PLAYING_TEXT_CHANGED go out before prepareAsync, so screens show
		// the new track while it prepares.
		setState(PlaybackState.Preparing);
		broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED").putExtra(EXTRA_PREFIX + "TRACK_INDEX", index));
		broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", item.title));
		player.prepareAsync();
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	private void failed(AudioItem item) {
		releasePlayer();
		setState(PlaybackState.Stopped);
		broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_playing_track, item.title)));
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// startPosition applies to each prepared track until onCompletion resets it to 0.
		if (startPosition > 0) {
			mediaPlayer.seekTo(startPosition);
		}
		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * The next playable track follows the repeat mode and the play order; with none, playback
	 * stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		startPosition = 0;
		// At most size() advances are tried, so a list with no selectable track ends instead of
		// looping; unselectable tracks are passed over, and when advance reports no move, playback
		// stops.
		for (int tries = 0; playlist != null && tries < playlist.size() && playlist.advance(Playlist.AdvanceReason.AUTOMATIC); tries++) {
			if (playlist.isSelectable(playlist.getCurrentIndex())) {
				play(playlist.getCurrentIndex());
				return;
			}
		}
		stop();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		failed(currentItem != null ? currentItem : AudioItem.empty());
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.state = newState;
		}
		broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", newState.name()).putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	void seekTo(int position) {
		// Seeking applies only while a track is playing or paused; otherwise nothing happens and
		// nothing is broadcast.
		if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
			player.seekTo(position);
			broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
		}
	}

	/**
	 * -1 without a started track.
	 */
	int getPosition() {
		return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getCurrentPosition() : -1;
	}

	int getDuration() {
		return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getDuration() : -1;
	}

	boolean hasTrack() {
		// A stopped service reports no track even though currentItem still holds the last one.
		return currentItem != null && state != PlaybackState.Stopped;
	}

	String getTrackTitle() {
		return currentItem != null ? currentItem.title : getString(R.string.no_track);
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	PlaybackState getPlayerState() {
		return state;
	}

	boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	boolean isStreaming() {
		return currentItem != null && !currentItem.isAsset();
	}

	Playlist getPlaylist() {
		return playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			// The service takes the playlist's repeat mode; a null playlist keeps the previous
			// one.
			repeatMode = playlist.repeatMode;
		}
	}

	void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	void setRepeatMode(Playlist.RepeatMode mode) {
		repeatMode = mode;
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	Playlist.RepeatMode getRepeatMode() {
		// The playlist's mode wins when one is set; the service's own copy is used only without a
		// playlist.
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
