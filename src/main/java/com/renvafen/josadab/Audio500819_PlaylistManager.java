/*
 * Background service that loads, expands and saves the shared current playlist. It handles one
 * LOAD, EXPAND or SAVE intent at a time on the IntentService worker thread, while CANCEL is caught
 * earlier on the main thread. Each step records a PlaylistStatus both in a field and in private
 * shared preferences, so other components can poll it through the static read helpers, and results
 * go out as local broadcasts. A successful LOAD or EXPAND replaces the static currentPlaylist,
 * which a later EXPAND uses as its base and SAVE writes out.
 */
package com.renvafen.josadab;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio500819_PlaylistManager
		extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
	 * onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistReader reader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Mirrors the persisted status; onDestroy checks it and the error and not-loaded broadcasts
	 * send its name.
	 */
	private volatile PlaylistStatus status
			= PlaylistStatus.UNKNOWN;

	// set when a cancel request arrives
	private volatile boolean cancelled;

	/**
	 * Set by successful load or expand broadcasts and by setCurrentPlaylist; read as the base for
	 * EXPAND and the source for SAVE.
	 */
	static private Playlist currentPlaylist;

	// local broadcasts of status and events
	private LocalBroadcastManager broadcastManager;

	// static helpers:

	static Intent createLoadIntent(Context context,
								   String filename) {
		Intent intent = new Intent("com.renvafen.josadab.Audio500819.PlaylistManager.action.LOAD", null,
				context, Audio500819_PlaylistManager.class);
		intent.putExtra("com.renvafen.josadab.PlaylistManager.extra.FILENAME",
				filename);
		// zero here means the playlist is never rejected as stale
		intent.putExtra("com.renvafen.josadab.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * These helpers read only the persisted status, so they work without a service instance and
	 * report the last status written.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus currentStatus = readStatus(ctx);
		return currentStatus == PlaylistStatus.LOADING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus currentStatus = readStatus(ctx);
		return currentStatus == PlaylistStatus.SAVING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx)
				== PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when the key was never written; otherwise parses the enum name stored by
	 * setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = ctx
				.getSharedPreferences("com.renvafen.josadab.Audio500819.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sharedPreferences.
						getString("STATUS",
								PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio500819_PlaylistManager.currentPlaylist = playlist;
	}


	/**
	 * Prefix of the action and broadcast names used here, but not of the extra keys.
	 */
	public static String getActionPrefix() {
		return "com.renvafen.josadab.Audio500819.PlaylistManager.";
	}

	public Audio500819_PlaylistManager() {
		super(Audio500819_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the reader is left alone so a save in progress is not marked cancelled;
		// otherwise an active read or write is cancelled, as is a running or pending expander.
		if (status != PlaylistStatus.SAVING) {
			if (reader != null) {
				if (reader.isReading() || reader.isWriting()) {
					reader.state = Playlist.PlaylistReader.State.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
			// effect even while the worker is busy with an earlier intent, which checks these
			// flags when its step returns.
			if ("com.renvafen.josadab.Audio500819.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (reader != null) {
					reader.state = Playlist.PlaylistReader.State.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// just cancel everything and get out
				stopSelf();
			}
		}
		// The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.renvafen.josadab.Audio500819.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(
						"com.renvafen.josadab.PlaylistManager.extra.FILENAME"
				);

				// Without the extra, the limit is 24*60*60*1000 = 86,400,000 ms, one day;
				// createLoadIntent passes 0 to turn the check off.
				final long MAX_AGE = intent.getLongExtra(
						"com.renvafen.josadab.PlaylistManager.extra.MAX_AGE_MILLISECS",
						24 * 60 * 60 * 1000L
				);

				Playlist playlist = null;

				if (filename != null &&
						!"".equals(filename)) {
					playlist = loadPlaylistFile(filename, MAX_AGE);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(
							filename,
							null
					);
					return;
				}

				// Checked after the load returns because a cancel may have arrived during it; a
				// playlist already read is then not broadcast as loaded.
				if (cancelled ||
						(expander != null && expander.isCancelled()) ||
						(reader != null && reader.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(
							filename,
							null
					);
					return;
				}

				if (playlist != null) {
					broadcastPlaylistLoaded(
							filename,
							playlist
					);
				} else {
					// Covers STALE, NOT_FOUND and ERROR_LOADING alike; the broadcast carries the
					// status name so receivers can tell them apart.
					broadcastPlaylistNotLoaded(
							filename
					);
				}

			} else if ("com.renvafen.josadab.Audio500819.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND needs a playlist from an earlier LOAD or setCurrentPlaylist; without one
				// it fails with ERROR_EXPANDING and an error broadcast with neither filename nor
				// id.
				Playlist baseList = currentPlaylist;

				String playlistId = null;
				Playlist playlist = null;

				if (baseList != null) {
					playlistId = baseList.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(
							null,
							null
					);
					return;
				}

				// The four extras name string-array resources that addTracks reads in parallel:
				// files, titles, descriptions and track types.
				int filesResId = intent.getIntExtra(
						"com.renvafen.josadab.PlaylistManager.extra.FILES_RES_ID", 0
				);

				int titlesResId = intent.getIntExtra(
						"com.renvafen.josadab.PlaylistManager.extra.TITLES_RES_ID", 0
				);

				int descsResId = intent.getIntExtra(
						"com.renvafen.josadab.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0
				);

				int trackTypesResId = intent.getIntExtra(
						"com.renvafen.josadab.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0
				);

				final String filename = intent.getStringExtra(
						"com.renvafen.josadab.PlaylistManager.extra.FILENAME"
				);

				// Saving after expansion needs a filename other than "" and the flag, which
				// defaults to false.
				final boolean SAVE_AFTER = !"".equals(filename)
						&&
						intent.getBooleanExtra("com.renvafen.josadab.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false
						);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(
							null,
							baseList.id
					);
					return;
				} else {
					Resources res = getResources();

					if (res != null) {
						// Stored in the field before any work so a CANCEL or onDestroy on the main
						// thread can reach it; it carries over the base list's id, title,
						// description, date, author and version.
						expander = new Playlist.PlaylistExpander(
								baseList.id,
								baseList.title
						);

						String[] files = res.getStringArray(filesResId);

						String[] titles = res.getStringArray(titlesResId);

						String[] descs = res.getStringArray(descsResId);

						String[] trackTypes = res.getStringArray(trackTypesResId);

						expander.description = baseList.description;

						expander.date = baseList.date;

						expander.author = baseList.author;

						expander.version = baseList.version;

						expander.context = this;

						playlist = expander.addTracks(
								files,
								titles,
								descs,
								trackTypes
						).build();
					}
				}

				// Checked before the null test so a cancelled expansion reports
				// CANCELLED_EXPANDING rather than an error.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(
							null,
							playlistId
					);
					return;
				}

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(
							null,
							playlistId
					);
				} else {
					// Status is stored first, then AudioService is told, then the broadcast
					// replaces currentPlaylist, so a later SAVE action writes the expanded list.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);

					broadcastPlaylistExpanded(playlist);

					if (SAVE_AFTER) {
						// Saving overwrites EXPANDED with SAVING and then SAVED or ERROR_SAVING.
						savePlaylistFile(playlist, filename);
					}
				}

			} else if ("com.renvafen.josadab.Audio500819.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(
						"com.renvafen.josadab.PlaylistManager.extra.FILENAME"
				);
				// Saves whatever currentPlaylist holds; when it is null the save reports
				// ERROR_SAVING.
				savePlaylistFile(
						currentPlaylist,
						filename
				);

			} else if ("com.renvafen.josadab.Audio500819.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylistFile(final String PLAYLIST_FILENAME,
									  final long MAX_AGE_MILLISECS) {
		// return value
		Playlist playlist = null;

		reader = new Playlist.PlaylistReader();

		try {
			// Taken before loading so time spent reading the file does not count toward the
			// playlist's age.
			final long NOW = System.currentTimeMillis();

			reader.load(this, PLAYLIST_FILENAME);

			if (!reader.isCancelled()
					&&
					!reader.hasFailed()) {
				// get age of playlist from reader and determine whether
				// or not to continue loading
				final long AGE_MILLISECONDS = NOW - reader.timestamp;

				// A limit of zero or less accepts any age; otherwise the age must lie between 0
				// and the limit. With the one-day default, a file stamped an hour ago (3,600,000
				// ms) is FRESH, while one stamped two days ago, or one stamped in the future
				// (negative age), is STALE.
				if (MAX_AGE_MILLISECS <= 0
						||
						(AGE_MILLISECONDS >= 0
						&&
						AGE_MILLISECONDS <= MAX_AGE_MILLISECS)
				) {
					playlist = reader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist here, before onHandleIntent checks for
					// cancellation.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					// playlist exists, but is too old
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {
			// Caught before its superclass IOException so a missing file is reported as NOT_FOUND
			// rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	private void savePlaylistFile(Playlist playlist,
								  String filename) {
		// Starts true and is cleared only after the saved broadcast is sent, so a null playlist, a
		// null or empty filename or an IOException all end in ERROR_SAVING with an error
		// broadcast.
		boolean error = true;

		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);

				// Stored in the field so a CANCEL can mark it cancelled.
				reader = new Playlist.PlaylistReader(playlist);

				try {
					reader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction("com.renvafen.josadab.Audio500819.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(
							"com.renvafen.josadab.PlaylistManager.extra.FILENAME",
							filename
					);
					broadcastManager.sendBroadcast(intent);
					error = false;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences sharedPreferences = getSharedPreferences("com.renvafen.josadab.Audio500819.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				// Stored by enum name so readStatus can restore it with valueOf; commit writes
				// synchronously, so a poller reading right afterward sees the new value.
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	// private methods for broadcasting status and events:

	private void broadcastError(String filename,
								String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.renvafen.josadab.Audio500819.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The caller sets the status first, since its name is what tells receivers which failure
		// happened.
		intent.putExtra("com.renvafen.josadab.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.renvafen.josadab.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.renvafen.josadab.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(String filename,
										 Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.renvafen.josadab.Audio500819.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so receivers calling getCurrentPlaylist already see the new list.
			currentPlaylist = playlist;
			intent.putExtra("com.renvafen.josadab.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.renvafen.josadab.PlaylistManager.extra.PLAYLIST_ID",
					playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String playlistName) {
		Intent intent = new Intent();
		intent.setAction("com.renvafen.josadab.Audio500819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renvafen.josadab.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.renvafen.josadab.PlaylistManager.extra.FILENAME", playlistName);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.renvafen.josadab.Audio500819.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, as in broadcastPlaylistLoaded.
			currentPlaylist = playlist;
			intent.putExtra("com.renvafen.josadab.PlaylistManager.extra.PLAYLIST_ID",
					playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
}
