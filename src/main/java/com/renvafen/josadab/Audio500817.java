/*
 * Loads this screen's playlist through Audio500817_PlaylistManager and shows it in a list,
 * building and expanding the playlist from resource arrays when the manager reports none loaded. A
 * track's context menu starts a metadata task chosen by the track's kind, with progress dialog 3
 * shown meanwhile; the outcome fills the info fields and opens dialog 2, or shows a toast.
 * trackInfoItem and trackInfoTask mark a request in flight: dialog cancel, onDestroy and every
 * outcome clear or stop them. trackInfoText and trackInfoItem are saved with the state, so a
 * recreated screen shows the same text and asks again once its playlist arrives.
 */
package com.renvafen.josadab;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.IOException;

/**
 * The second audio screen: lists its own playlist, which Audio500817_PlaylistManager loads,
 * expands and saves, and shows a track's info from the track's context menu. The info request's
 * listener is TrackInfoRequestListener; TrackDetailsDisplay, ItemInfoDisplay and TrackInfoFailure
 * show its outcome.
 */
public class Audio500817 extends AndromoActivity implements PlaylistAdapter.PlaylistContextMenuListener {
	/**
	 * Both the load and the expand intents name this file, so a playlist saved after expanding is
	 * what a later load reads.
	 */
	private static final String FILENAME = "Audio500817_playlist.json";
	/**
	 * PREFIX builds the manager's broadcast and action names; EXTRA_PREFIX builds the keys of its
	 * intent extras.
	 */
	private static final String PREFIX = "com.renvafen.josadab.Audio500817.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.renvafen.josadab.PlaylistManager.extra.";

	/**
	 * The reply of a request that failed with error code -1 or -3.
	 */
	String trackInfoError;
	/**
	 * False while a request runs; set true once the info fields are formatted for dialog 2.
	 */
	boolean trackInfoReady;
	/**
	 * Parts of dialog 2's text; formatTrackInfo joins those that are set.
	 */
	String infoName;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoComment;
	String infoUrl;
	/**
	 * The message of dialog 2, which onPrepareDialog applies each time the dialog is shown.
	 */
	String trackInfoText = "";
	/**
	 * Null when no request runs; the receiver only starts a saved request while this is null.
	 */
	ProgressTask trackInfoTask;
	/**
	 * The item of the request in flight; saved with the screen's state and asked again once the
	 * recreated screen has its playlist.
	 */
	AudioItem trackInfoItem;
	private Playlist playlist;
	private RecyclerView recyclerView;

	/**
	 * Runs on the main thread through LocalBroadcastManager, so it can touch the views and fields
	 * directly.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ((PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				expandPlaylist();
			} else if ((PREFIX + "broadcast.PLAYLIST_LOADED").equals(action) || (PREFIX + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
				playlist = Audio500817_PlaylistManager.getCurrentPlaylist();
				updateViews();
				// Both LOADED and EXPANDED reach here; the null check keeps a second broadcast
				// from starting the same request twice.
				if (trackInfoItem != null && trackInfoTask == null) {
					requestTrackInfo(trackInfoItem);
				}
			}
		}
	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio500817_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		// Starts with no playlist; updateViews hands it one once a broadcast arrives.
		recyclerView.setAdapter(new PlaylistAdapter(this, null, this, null, R.layout.audio_list_row_audio500819));
		IntentFilter filter = new IntentFilter(PREFIX + "broadcast.PLAYLIST_LOADED");
		filter.addAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load is started, so the service's reply cannot be missed;
		// onDestroy unregisters it.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		if (savedInstanceState != null) {
			// Restored before the load starts, so the receiver already sees the saved request when
			// the playlist arrives.
			trackInfoText = savedInstanceState.getString("TrackInfoText", "");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
		}
		// While the manager is still busy, no second load is started; its broadcast reaches this
		// screen's receiver.
		if (!Audio500817_PlaylistManager.isLoadingOrExpanding(this)) {
			// A saved playlist up to a day old is shown; anything else is expanded again.
			Intent load = Audio500817_PlaylistManager.createLoadIntent(this, FILENAME);
			load.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			startService(load);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("TrackInfoText", trackInfoText);
		// Null once a request ends or is cancelled, so only a request in flight is carried to the
		// recreated screen.
		outState.putParcelable("GettingTrackInfo", trackInfoItem);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		// A request in flight is cancelled along with the screen.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * The template has no tracks; with storage key "Audio500817/playlist_500817", build gives an
	 * empty playlist whose folder is "Audio500817", set as current until expanding finishes.
	 */
	private void expandPlaylist() {
		Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(this);
		template.storageKey = "Audio500817/playlist_500817";
		template.playlistId = getClass().getName();
		Audio500817_PlaylistManager.setCurrentPlaylist(template.build());
		// The four arrays are passed by resource id, with the file to save the result to.
		Intent intent = new Intent(PREFIX + "action.EXPAND", null, this, Audio500817_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio500817_track_files);
		intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio500817_track_titles);
		intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio500817_track_descriptions);
		intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio500817_track_types);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", FILENAME);
		intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	@Override
	public void onCreatePlaylistContextMenu(ContextMenu menu, int index) {
		// The row index becomes the menu item's id, so onContextItemSelected can find the same
		// item; group 6 marks this screen's item.
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		AudioItem item = playlist != null ? playlist.getItem(menuItem.getItemId()) : null;
		// Items of other groups, and indexes no longer in the playlist, go to the default
		// handling.
		if (menuItem.getGroupId() != 6 || item == null) {
			return super.onContextItemSelected(menuItem);
		}
		requestTrackInfo(item);
		return true;
	}

	/**
	 * Shows the progress dialog and starts the track's request: station status for a live
	 * stream, tags for an asset or a URL.
	 */
	private void requestTrackInfo(AudioItem item) {
		// Setting trackInfoItem first lets the state be saved even before a task exists.
		trackInfoReady = false;
		trackInfoItem = item;
		showDialog(3);
		TrackInfoRequestListener listener = new TrackInfoRequestListener(this, item);
		if (item.type.isLive()) {
			ShoutcastMetadataTask task = new ShoutcastMetadataTask(listener);
			trackInfoTask = task;
			task.execute(item.url);
		} else if (item.isAsset()) {
			try {
				AssetMetadataTask task = new AssetMetadataTask(listener, null);
				trackInfoTask = task;
				// The asset path joins the playlist's folder and the item's url: url "song.mp3" in
				// folder "Audio500817" opens "Audio500817/song.mp3".
				task.execute(getAssets().openFd(playlist.folder + "/" + item.url));
			} catch (IOException e) {
				// An asset that can't be opened counts as a failed request.
				onTrackInfoLoaded(item, null);
			}
		} else {
			UrlMetadataTask task = new UrlMetadataTask(listener, null);
			trackInfoTask = task;
			task.execute(item.url);
		}
	}

	/**
	 * With details the info dialog shows them; with none, the item's title and URL; a request
	 * that failed shows a toast.
	 */
	void onTrackInfoLoaded(AudioItem item, TrackMetadata info) {
		// Null is a failed request; the second test compares references, so only the shared empty
		// instance shows the item's own title and url.
		if (info == null) {
			clearPendingTrackInfo();
			new TrackInfoFailure(this).run();
		} else if (info == TrackMetadata.empty()) {
			new ItemInfoDisplay(this, item).run();
		} else {
			new TrackDetailsDisplay(this, item).onTrackInfoLoaded(info);
		}
	}

	/**
	 * After this the receiver won't restart the request and the saved state holds none.
	 */
	void clearPendingTrackInfo() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * The info fields that are set, a line each.
	 */
	void formatTrackInfo() {
		StringBuilder text = new StringBuilder();
		for (String field : new String[] { infoName, infoTitle, infoArtist, infoAlbum, infoComment, infoUrl }) {
			if (field != null && field.length() > 0) {
				// A newline goes only between fields: name "Intro", artist "Band" and url "a.mp3",
				// all else empty, give "Intro\nBand\na.mp3".
				text.append(text.length() > 0 ? "\n" : "").append(field);
			}
		}
		trackInfoText = text.toString();
	}

	void updateViews() {
		((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			// Created with an empty message; onPrepareDialog sets the current text before each
			// showing.
			return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setMessage("").setPositiveButton(android.R.string.ok, null).create();
		}
		if (id == 3) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
					}
					// The request is forgotten and the dialog removed, so the next showDialog(3)
					// builds a new one.
					clearPendingTrackInfo();
					removeDialog(3);
				}
			});
			return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			((AlertDialog) dialog).setMessage(trackInfoText);
		}
	}

	/**
	 * Hands loaded metadata to the screen with the item it was asked for.
	 */
	static final class TrackInfoRequestListener implements ShoutcastMetadataTask.Listener {
		final Audio500817 audio;
		final AudioItem item;

		TrackInfoRequestListener( Audio500817 audio, AudioItem item ) {
			this.audio = audio; this.item = item;
		}

		@Override
		public final void onMetadataLoaded( TrackMetadata info ) {
			this.audio.onTrackInfoLoaded( this.item, info );
		}

		@Override
		public final void onError( String response, int statusCode ) {
			// Only codes -3 and -1 keep the response; other codes are dropped here.
			if ( statusCode == -3 || statusCode == -1 ) {
				this.audio.trackInfoError = response;
			}
		}
	}

	static final class TrackDetailsDisplay implements TrackInfoListener {
		final Audio500817 audio;
		final AudioItem item;

		TrackDetailsDisplay( Audio500817 audio, AudioItem item ) {
			this.audio = audio; this.item = item;
		}

		@Override
		public final void onTrackInfoLoaded( TrackMetadata details ) {
			// Removing the progress dialog and clearing the request come first, so a recreated
			// screen won't ask again.
			this.audio.removeDialog( 3 );
			this.audio.clearPendingTrackInfo();
			this.audio.infoName = this.item.title;
			// Null details leave title, artist and album empty, so the text holds just the item's
			// title and url.
			if ( details != null ) {
				this.audio.infoTitle = details.title;
				this.audio.infoArtist = details.artist;
				this.audio.infoAlbum = details.album;
			} else {
				this.audio.infoTitle = "";
				this.audio.infoArtist = "";
				this.audio.infoAlbum = "";
			}
			this.audio.infoComment = "";
			this.audio.infoUrl = this.item.url;
			this.audio.formatTrackInfo();
			this.audio.trackInfoReady = true;
			this.audio.updateViews();
			this.audio.showDialog( 2 );
		}
	}

	static final class ItemInfoDisplay implements Runnable {
		final Audio500817 audio;
		final AudioItem item;

		ItemInfoDisplay( Audio500817 audio, AudioItem item ) {
			this.audio = audio; this.item = item;
		}

		@Override
		public final void run() {
			// Shows the item's own title and url only, with every metadata field empty.
			this.audio.removeDialog( 3 );
			this.audio.clearPendingTrackInfo();
			this.audio.updateViews();
			this.audio.infoName = this.item.title;
			this.audio.infoTitle = "";
			this.audio.infoArtist = "";
			this.audio.infoAlbum = "";
			this.audio.infoComment = "";
			this.audio.infoUrl = this.item.url;
			this.audio.formatTrackInfo();
			this.audio.trackInfoReady = true;
			this.audio.showDialog( 2 );
		}
	}

	static final class TrackInfoFailure implements Runnable {
		final Audio500817 audio;

		TrackInfoFailure( Audio500817 audio ) {
			this.audio = audio;
		}

		@Override
		public final void run() {
			// The caller has already cleared the pending request; this only closes the progress
			// dialog and shows the toast.
			this.audio.removeDialog( 3 );
			Toast.makeText( this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
		}
	}
}
