/*
 * Runs an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, next and previous commands to AudioService as startService intents.
 * onStart binds AudioService and AudioCacheService and registers three local broadcast receivers;
 * onStop unbinds and unregisters them, so service callbacks and broadcasts reach the activity only
 * between those two calls. Loading, expanding and saving the playlist run in
 * Audio500819_PlaylistManager, which returns its result through its static current playlist plus a
 * broadcast. Shuffle and repeat modes are kept in a shared preferences file and applied to both
 * the activity's playlist and the service's playlist. The context menu offers track info dialogs,
 * sharing, cache downloads, and setting a track as ringtone, notification or alarm sound after the
 * WRITE_SETTINGS and storage permission steps.
 */
package com.renvafen.josadab;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity passes itself as both listener interfaces when it creates the PlaylistAdapter in
 * refreshPlaylistAdapter. Row taps therefore arrive at onPlaylistItemSelected, and long presses
 * arrive at onCreatePlaylistContextMenu.
 */
public class Audio500819 extends AndromoActivity implements View.OnClickListener,
PlaylistAdapter.PlaylistItemClickListener,
PlaylistAdapter.PlaylistContextMenuListener {
	
	private static boolean enabled = true;
	/**
	 * Static, so one checker is shared by every instance of this activity. isParentReachable is
	 * its only caller here.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	private int toolbarColor;
	private int initialRotation = -1;
	/**
	 * Placeholder accent colour. applyThemeColors overwrites it from onCreate and again from
	 * onToolbarSwatchReady.
	 */
	private int accentColor = -536870913;
	/**
	 * Placeholder for the colour of inactive shuffle and repeat indicators. applyThemeColors
	 * derives it from the accent colour.
	 */
	private int secondaryColor = -536870913;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Track to start once, read from the launch intent extra "AutoPlayTrack". Whichever of
	 * onServiceConnected and refreshPlaylistAdapter first has both a playlist and a service
	 * consumes it and resets it to -1. The value -1 means there is no pending request.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Stays -1 until onCreate fills it from AppInfo.getTitleKey. The share actions use it to pick
	 * a fallback label when they have no track text.
	 */
	int titleKeyIndex = -1;

	// Requested ringtone type and track index while a permission request is pending.
	private int pendingRequestCode = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * onCreatePlaylistContextMenu reads these flags when it adds entries, and
	 * onContextItemSelected reads them again before acting, so switching one off hides the entry
	 * and also blocks its action.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * True when the track resource arrays need expansion by the playlist manager. It decides
	 * whether onStop saves the playlist and whether onRestart reloads it. It survives recreation
	 * through the "PlaylistIsExpandable" saved state key.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu. onCreate sets it only for expandable playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * Remembers that a refresh animation was asked for before the options menu existed.
	 * onCreateOptionsMenu replays it once refreshMenuItem is available.
	 */
	private boolean refreshPending;
	/**
	 * Set when the activity is retained across a configuration change and cleared in onPause.
	 */
	private boolean resumingFromConfig;

	/**
	 * Text for the track info dialog. applyShoutcastMetadata or the named detail callbacks fill
	 * it, onPrepareDialog reads it for dialog 2, and onSaveInstanceState writes each field so the
	 * dialog can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Compared against an item url by hasNewMetadata to decide whether a live stream needs a fresh
	 * metadata request. Marked volatile because metadata callbacks may touch it off the main
	 * thread.
	 */
	volatile String lastMetadataHtml;
	/**
	 * The running metadata task. Cancelling the progress dialog and onDestroy both cancel it and
	 * clear this field.
	 */
	ProgressTask currentTrackInfoTask;
	/**
	 * Item whose info dialog 3 is fetching. A non-null value is saved in state, so a recreated
	 * activity restarts the fetch instead of dropping it.
	 */
	AudioItem trackInfoItem;

	private AudioService audioService;
	/**
	 * serviceBound follows the ServiceConnection callbacks. serviceBindRequested is set before
	 * bindService so onStart does not bind twice while a connection is pending, and onStop clears
	 * both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private boolean autoPlayPending;

	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private MenuItem refreshMenuItem;
	/**
	 * Blink phase flag flipped by each blink tick. It starts false, so the first tick hides the
	 * time label.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed, so it posts to the main thread. Metadata callbacks
	 * use it to open and close dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Created lazily by showToast and then reused for every later message.
	 */
	private Toast toast = null;
	private CacheSyncTask cacheSyncTask;

	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private AudioCacheListener cacheClient;
	/**
	 * Last text given to setCurrentTrackTitle. It is compared with the no_track string to decide
	 * whether service titles may overwrite the title line, and it is saved in instance state.
	 */
	private String statusText;

	/**
	 * Runs once binding succeeds. It records the service, then reconciles the activity's playlist
	 * with the one the service already holds before any pending auto-play starts.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// ServiceBinder.serviceRef may yield null, which is why every later step checks
			// audioService again.
			Audio500819.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			Audio500819.this.serviceBound = true;
			// Refreshes the controls from the service state before the playlists are reconciled.
			// The paused check below then restarts the blinking time label for a service that was
			// paused on this playlist.
			Audio500819.this.refreshPlaybackUi();
			if ((Audio500819.this.audioService != null) && (Audio500819.this.isPlayingCurrentPlaylist()) && (Audio500819.this.audioService.getPlayerState() == AudioService.PlaybackState.Paused)) {
				Audio500819.this.startBlinking();
			}
			// Three cases. The service holds a non-empty playlist that isSameAs ours: the activity
			// adopts the service's instance, so both share one current index and state. The
			// service holds none or an empty one: ours is handed over. The service holds a
			// different non-empty playlist: it is left playing untouched.
			if ((Audio500819.this.playlist != null) && (Audio500819.this.audioService != null))
			{
				Playlist servicePlaylist = Audio500819.this.audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					if (Audio500819.this.playlist.isSameAs(servicePlaylist))
					{
						Audio500819.this.playlist = servicePlaylist;
						Audio500819.this.audioService.startPosition = 0;
						// isCachingEnabled returns false, so this turns the service's auto-play
						// off.
						Audio500819.this.audioService.setAutoPlay(Audio500819.isCachingEnabled());
						PlaylistAdapter adapter = (PlaylistAdapter) Audio500819.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					Audio500819.this.audioService.setPlaylist(Audio500819.this.playlist);
					Audio500819.this.audioService.startPosition = 0;
					Audio500819.this.audioService.setAutoPlay(Audio500819.isCachingEnabled());
				}
				// A launch request for a specific track wins over the generic autoPlayPending
				// start at index 0. Both flags are cleared once one of them has been used.
				if (Audio500819.this.autoPlayTrackIndex >= 0)
				{
					Audio500819.this.playTrackAt(Audio500819.this.autoPlayTrackIndex);
					Audio500819.this.autoPlayTrackIndex = -1;
					Audio500819.this.autoPlayPending = false;
				}
				else if (Audio500819.this.autoPlayPending)
				{
					Audio500819.this.playTrackAt(0);
					Audio500819.this.autoPlayPending = false;
				}
			}
			// The indicators read their modes from preferences, so they are correct even when the
			// service's playlist was adopted.
			Audio500819.this.updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared. audioService keeps its last reference until onDestroy
			// nulls it.
			Audio500819.this.serviceBound = false;
		}
	};

	/**
	 * Binding happens in onStart. Once connected, the cache service is told to merge the shared
	 * "audio_cache.dat" file and then switch to this activity's own cache file.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			Audio500819.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			Audio500819.this.cacheServiceBound = true;
			Audio500819.this.audioCacheService.mergeAndDelete("audio_cache.dat");
			Audio500819.this.audioCacheService.changeFile("Audio500819_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Clearing the flag lets the next onStart bind again.
			Audio500819.this.cacheServiceBound = false;
			Audio500819.this.cacheClient = null;
		}
	};

	// Toggles the current time label while playback is paused.
	private BlinkController blinkHelper = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			if (Audio500819.this.currentTimeView != null)
			{
				// INVISIBLE keeps the label's space, so the controls do not shift while it blinks.
				Audio500819.this.currentTimeView.setVisibility(Audio500819.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
				// The flag flips after the visibility is applied. From false: the label becomes
				// INVISIBLE and the flag true; the next tick makes it VISIBLE and the flag false.
				Audio500819.this.blinkVisible = !Audio500819.this.blinkVisible;
			}
		}
	});

	// Updates the seek bar and current time once a second while playing.
	private Runnable progressUpdater = new Runnable()
	{
		// Reposts itself through the seek bar every 1000 ms while the service reports playing.
		// Once playback pauses or stops the chain ends by itself, and refreshPlaybackUi starts it
		// again.
		@Override
		public final void run()
		{
			if (Audio500819.this.audioService != null)
			{
				if (Audio500819.this.seekBar != null)
				{
					int position = Audio500819.this.audioService.getPosition();
					// The service returns -1 when it has no position, and the label then shows
					// 0:00 instead of a formatted time.
					if (position != -1)
					{
						Audio500819.this.seekBar.setProgress(position);
						Audio500819.this.setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						Audio500819.this.seekBar.setProgress(position);
						Audio500819.this.setCurrentTimeText("0:00");
					}
					// Only reschedules while playing. After a pause the label keeps the last
					// formatted time.
					if (Audio500819.this.audioService.isPlaying()) {
						Audio500819.this.seekBar.postDelayed(Audio500819.this.progressUpdater, 1000L);
					}
					return;
				}
			}
		}
	};

	/**
	 * Builds share text from an item. For title "Song", artist "A", no album and year "1999" it
	 * gives "Song (A, 1999)". With only album "B" and year "2001" it gives "Song (B, 2001)". If
	 * the item has a url, a space and the url are appended. An item with no title contributes only
	 * its url. The result is always wrapped in the listening_to string, even when nothing was
	 * found.
	 */
	private String describeItem(AudioItem item)
	{
		String result = "";
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				// The parenthesised part is added only when at least one of artist, album or year
				// is non-empty, so a bare title never gets empty "()".
				if ((hasArtist) || (hasAlbum) || (hasYear))
				{
					String text = title + " (";
					if (hasArtist)
					{
						String withArtist = text + artist;
						text = hasAlbum ? withArtist + ", " + album : withArtist;
						if (hasYear) {
							text = text + ", " + year;
						}
					}
					else if (!hasAlbum)
					{
						if (hasYear) {
							text = text + year;
						}
					}
					else
					{
						text = text + album;
						if (hasYear) {
							text = text + ", " + year;
						}
					}
					title = text + ")";
				}
				// At this point the title is non-empty, so the url is always separated from it by
				// a single space.
				result = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
			}
			else
			{
				String url = item.url;
				if ((url != null) && (url.length() > 0)) {
					result = item.url;
				}
			}
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * Second step of the ringtone flow, reached once WRITE_SETTINGS is available, either straight
	 * from the context menu or from onActivityResult. It records the request code and track, then
	 * ensures WRITE_EXTERNAL_STORAGE. With the permission already held, it sets the sound at once
	 * and clears the pending pair.
	 */
	private void retryWithStoragePermission(int requestCode, int trackIndex)
	{
		this.pendingRequestCode = requestCode;
		this.pendingPermissionTrack = trackIndex;
		// Without the permission, the pending pair is kept for onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			// When Android says a rationale should be shown, the app's own dialog explains the
			// request first. The system request is sent only from that dialog's positive button.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						// Only the positive button keeps the pending pair, because the request
						// result still needs the track index.
						switch (which)
						{
						case DialogInterface.BUTTON_NEGATIVE:
							Audio500819.this.pendingRequestCode = -1;
							Audio500819.this.pendingPermissionTrack = -1;
							return;
						case DialogInterface.BUTTON_POSITIVE:
							// Passes the stored request code (1, 2 or 3), so
							// onRequestPermissionsResult can tell which sound type was asked for.
							ActivityCompat.requestPermissions(Audio500819.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio500819.this.pendingRequestCode);
							return;
						default:
							Audio500819.this.pendingRequestCode = -1;
							Audio500819.this.pendingPermissionTrack = -1;
							return;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						Audio500819.this.pendingRequestCode = -1;
						Audio500819.this.pendingPermissionTrack = -1;
					}
				});
				return;
			}
			// Without a rationale, the system prompt is requested directly. The answer comes back
			// through onRequestPermissionsResult with the same request code.
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			return;
		}
		// Request codes 1, 2 and 3 map to the RingtoneManager types TYPE_RINGTONE,
		// TYPE_NOTIFICATION and TYPE_ALARM. onRequestPermissionsResult repeats this mapping, and
		// the two must stay in step.
		switch (requestCode)
		{
		// Any other request code sets nothing, but still clears the pending pair.
		case 1:
			setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		this.pendingRequestCode = -1;
		this.pendingPermissionTrack = -1;
	}

	/**
	 * Asks the playlist manager to load the saved "Audio500819_playlist.json" if it is no older
	 * than maxAgeMillis; with 0, a saved copy is presumably always treated as too old. The result
	 * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver
	 * expand the playlist from resources.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.renvafen.josadab.Audio500819.PlaylistManager.action.LOAD", null, this, Audio500819_PlaylistManager.class);
		intent.putExtra("com.renvafen.josadab.PlaylistManager.extra.FILENAME", "Audio500819_playlist.json");
		intent.putExtra("com.renvafen.josadab.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the track info fields for a live stream from its metadata. Artist, album and year are
	 * always blanked, so onPrepareDialog hides those sections.
	 */
	private void applyShoutcastMetadata(AudioItem item, TrackMetadata metadata)
	{
		String description;
		// TrackMetadata.empty() is compared by identity. The shared empty instance, or null, means
		// "no metadata", and only the item's own title and description are shown.
		if ((metadata != null) && (metadata != TrackMetadata.empty()))
		{
			String separator = System.getProperty("line.separator");
			// The stream name, when present, goes after a blank line. Title "Radio X" with stream
			// name "Jazz" becomes "Radio X", an empty line, then "Jazz".
			this.trackInfoTitle = metadata.getStreamName().length() > 0 ? item.title + separator + separator + metadata.getStreamName() : item.title;
			description = new StringBuilder()
					.append(getString(metadata.onlineFlag != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(separator)
					.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(separator)
					.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(separator)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate))
					.toString();
		}
		else
		{
			this.trackInfoTitle = item.title;
			description = "";
		}
		this.trackInfoShoutcast = description;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	// Helpers for the named track-info callbacks (Audio500819_TrackDetailsDisplay and
	// Audio500819_ItemInfoDisplay): the request is over, the dialog opens at the top, and fields
	// that a source left out read as empty.
	static void resetTrackInfoState(Audio500819 owner)
	{
		owner.currentTrackInfoTask = null;
		owner.trackInfoItem = null;
	}

	static void prepareTrackInfoDialog(Audio500819 owner)
	{
		owner.trackInfoScrollY = 0;
	}

	static void refreshTrackInfoFields(Audio500819 owner)
	{
		owner.trackInfoArtist = owner.trackInfoArtist != null ? owner.trackInfoArtist : "";
		owner.trackInfoAlbum = owner.trackInfoAlbum != null ? owner.trackInfoAlbum : "";
		owner.trackInfoYear = owner.trackInfoYear != null ? owner.trackInfoYear : "";
	}

	/**
	 * Callback for the live-stream metadata request, and the direct path for streams whose url
	 * needs no new request. The task fields are cleared at once, so onSaveInstanceState no longer
	 * records a fetch in progress.
	 */
	void onShoutcastInfoLoaded(final AudioItem item, final TrackMetadata metadata)
	{
		this.currentTrackInfoTask = null;
		this.trackInfoItem = null;
		if (this.handler != null) {
			// The dialog calls are posted to the main-thread handler because this callback can
			// arrive from a background task.
			this.handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog (3) is removed before the info dialog opens.
					// showingTrackInfo must be true before showDialog(2), because onPrepareDialog
					// fills the views only when it is set.
					Audio500819.this.removeDialog(3);
					Audio500819.this.applyShoutcastMetadata(item, metadata);
					Audio500819.this.trackInfoScrollY = 0;
					Audio500819.this.showingTrackInfo = true;
					Audio500819.this.showDialog(2);
					Audio500819.this.hasNewMetadata(item.url);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL resets the icon and uses the secondary colour. SHUFFLE keeps the current icon and
	 * uses the accent colour. Any other mode falls back to the inactive look.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int color;
			switch (mode)
			{
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = this.secondaryColor;
				break;
			case SHUFFLE:
				color = this.accentColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist, then to the service's playlist, then
	 * updates the indicator, the stored preference and an optional toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// If the service playlist sharesItemsWith the activity's playlist, the shuffle just
			// done is treated as enough and it is not shuffled a second time. With no activity
			// playlist, the service's playlist is always shuffled.
			if ((mode == Playlist.ShuffleMode.SHUFFLE) && (this.playlist != null ? !servicePlaylist.sharesItemsWith(this.playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getModePreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				// Stored by enum name, so getShuffleMode's valueOf can read it back. commit writes
				// synchronously before returning.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the secondary colour. ONE_TRACK shows the repeat-one icon
	 * in the accent colour. ALL_TRACKS shows the plain icon in the accent colour. Any other value
	 * falls back to the OFF look.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView view = findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			int color;
			switch (mode)
			{
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = this.secondaryColor;
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = this.accentColor;
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = this.accentColor;
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Unlike shuffle, repeat goes through the service's setRepeatMode and the activity playlist's
	 * field separately. The mode is persisted under "REPEAT_MODE" for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getModePreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one click listener, so callers tell them apart by the which argument
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE). The cancel listener covers back or outside-tap
	 * dismissal.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing and the service
	 * holds this activity's playlist.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (this.playButton == null) {
			this.playButton = findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			if (showPause)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			this.pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Resolves a cache entry's path through the cache service and checks that the file exists.
	 * Without a bound cache service, or with a null or empty path, it returns false without
	 * touching the file system.
	 */
	private boolean isCachedFilePresent(String path)
	{
		return (this.audioCacheService != null) && (path != null) && (path.length() > 0) && new File(this.audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * True only for a non-null url that differs from lastMetadataHtml. A null url gives false.
	 */
	private boolean hasNewMetadata(String url)
	{
		return (url != null) && (!url.equals(this.lastMetadataHtml));
	}

	/**
	 * First step of the ringtone flow when the app may not yet modify system settings. It keeps
	 * the pending pair and shows an explanation. Its positive button opens the system
	 * MANAGE_WRITE_SETTINGS screen with request code 50, and onActivityResult continues from
	 * there.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		this.pendingRequestCode = requestCode;
		this.pendingPermissionTrack = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_NEGATIVE:
					Audio500819.this.pendingRequestCode = -1;
					Audio500819.this.pendingPermissionTrack = -1;
					return;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					// The package: uri opens the settings page for this application rather than
					// the general list.
					intent.setData(Uri.parse("package:com.renvafen.josadab"));
					Audio500819.this.startActivityForResult(intent, 50);
					return;
				default:
					Audio500819.this.pendingRequestCode = -1;
					Audio500819.this.pendingPermissionTrack = -1;
					return;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				Audio500819.this.pendingRequestCode = -1;
				Audio500819.this.pendingPermissionTrack = -1;
			}
		});
	}

	// Hands the loaded playlist to the service, keeping the service's current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing until both a service and a new playlist exist. The receivers assign
		// this.playlist before calling, so the comparisons below are effectively against the new
		// playlist.
		if ((this.audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// Playlist.verifyState is called before any comparison.
				Playlist.verifyState();
				// An equal service playlist needs no index recovery and goes straight to copying
				// the player state. A service playlist that is not isSameAs the new one belongs to
				// something else, so the method returns early and the service keeps it.
				if (!servicePlaylist.isEqualTo(this.playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own index is kept when its item matches the item playing.
					// Otherwise the new playlist is searched for that item, then for its url. For
					// example, if the service index is -1 but the current item's url is at
					// position 4 of the new list, index becomes 4.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || (!AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
					{
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.url);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index that is -1 or out of range leaves the new playlist's current index
					// as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state, so the adapter draws the playing or paused
				// track correctly.
				newPlaylist.state = this.audioService.getPlayerState();
			}
			// Runs when the service has no playlist yet or holds a version of this one; the early
			// return above skips it for a different playlist.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	/**
	 * Reuses one Toast, so a new message replaces the text of one still showing instead of queuing
	 * behind it. Null or empty messages are dropped.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null)
			{
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Applies an accent colour to every player control. -1 means "use the toolbar theme's text
	 * colour". If the theme attribute resolves to 0, the previous accentColor is kept.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeId));
				this.accentColor = color;
			}
		}
		else
		{
			this.accentColor = color;
		}
		// The shuffle and repeat indicators use a secondary colour derived from the accent.
		// Without a toolbar theme it equals the accent itself.
		this.secondaryColor = this.accentColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, themeId), this.accentColor);
		}
		ImageView playView = findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(this.accentColor);
		}
		TextView timeCurrentView = findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(this.accentColor);
		}
		ImageView prevView = findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotalView = findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(this.accentColor);
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
	 * and telephony for the ringtone type. Any failure shows a long toast. On success, the
	 * item and folder go to SetRingtoneService, whose RINGTONE_SET and ERROR broadcasts
	 * SetRingtoneReceiver listens for.
	 */
	private void setRingtoneFromTrack(int trackIndex, int ringtoneType)
	{
		// Compares the storage state with the literal "mounted", the value of
		// Environment.MEDIA_MOUNTED.
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (this.playlist != null)
			{
				AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
				if (item != null)
				{
					if (item.type.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// Only the plain ringtone type needs a phone. Notification and alarm sounds
					// are still allowed on devices without telephony.
					if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.renvafen.josadab.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.renvafen.josadab.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.renvafen.josadab.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(String text)
	{
		if (this.totalTimeView == null) {
			this.totalTimeView = findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * Makes a track current and asks the service to play it. Nothing is sent unless the adapter
	 * has an item at that index and a service is connected. The activity's playlist index is still
	 * moved in that case.
	 */
	private void playTrackAt(int index)
	{
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if (((adapter != null) ? adapter.getItem(index) : null) != null && (this.audioService != null))
		{
			// The service receives the whole playlist with auto-play off, then the TRACK_INDEX
			// extra picks the track to start.
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.playAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.renvafen.josadab.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing titleView makes refreshPlaybackUi treat the title as unset and replace it
			// with the service's title for the new track.
			this.titleView = null;
			if (!this.serviceBound)
			{
				this.serviceBindRequested = true;
				// Binds with the same play intent when not yet bound. In that case
				// onServiceConnected refreshes the UI.
				bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (this.currentTimeView == null) {
			this.currentTimeView = findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	private static boolean isCachingEnabled()
	{
		return false;
	}

	/**
	 * Accepts only the RingtoneManager types ringtone, notification and alarm; anything else throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int type)
	{
		int resId;
		if (type != RingtoneManager.TYPE_ALARM)
		{
			switch (type)
			{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		else
		{
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	/**
	 * The text is stored in statusText even when no title view exists, so it can still be saved in
	 * instance state and compared with no_track later.
	 */
	private void setCurrentTrackTitle(String text)
	{
		this.statusText = text;
		if (this.titleView == null) {
			this.titleView = findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(text);
		}
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the playlist manager. The expander
	 * builds a playlist with no tracks that carries the storage key, current modes and id, and is
	 * placed in the manager's static slot. The intent carries the arrays to expand, and the
	 * manager saves the result afterwards.
	 */
	private void expandPlaylist()
	{
		// Uses the application context for the intent, unlike loadPlaylist, which uses the
		// activity.
		Intent intent = new Intent("com.renvafen.josadab.Audio500819.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio500819_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = "Audio500819/playlist_938897_367906_500819";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		Audio500819_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.renvafen.josadab.PlaylistManager.extra.FILES_RES_ID", R.array.Audio500819_track_files);
		intent.putExtra("com.renvafen.josadab.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio500819_track_titles);
		intent.putExtra("com.renvafen.josadab.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio500819_track_descriptions);
		intent.putExtra("com.renvafen.josadab.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio500819_track_types);
		intent.putExtra("com.renvafen.josadab.PlaylistManager.extra.FILENAME", "Audio500819_playlist.json");
		intent.putExtra("com.renvafen.josadab.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The animation runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING status.
		startRefreshAnimation();
	}

	/**
	 * Shows the current playlist in the list, restores the scroll position, then handles a pending
	 * auto-play.
	 */
	private void refreshPlaylistAdapter()
	{
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null)
		{
			// The first call creates the adapter; later calls only swap its playlist, so the
			// adapter and its listeners are created once.
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio500819));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			// "listIndex" is the first fully visible row saved by savePlaybackState. It defaults
			// to row 0.
			int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		if ((this.playlist != null) && (this.audioService != null))
		{
			if (this.autoPlayTrackIndex >= 0)
			{
				boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on a different
				// playlist. A service paused on this same playlist is left alone so its position
				// is not lost. Either way the request is consumed.
				if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!sameAsService))) {
					playTrackAt(this.autoPlayTrackIndex);
				}
				this.autoPlayTrackIndex = -1;
			}
			else
			{
				if (!this.autoPlayPending) {
					return;
				}
				boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
				if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!sameAsService))) {
					playTrackAt(0);
				}
			}
			this.autoPlayPending = false;
		}
	}

	/**
	 * A fixed preferences file, unlike the per-activity getPreferences(MODE_PRIVATE) that holds the list
	 * position.
	 */
	private SharedPreferences getModePreferences()
	{
		return getSharedPreferences("com.renvafen.josadab.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Stored preference first, defaulting to OFF when nothing is stored. The playlist and service
	 * fallbacks apply only if no preferences object comes back. valueOf throws
	 * IllegalArgumentException for a stored name that is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences preferences = getModePreferences();
		Playlist.RepeatMode mode;
		if (preferences != null) {
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			mode = null;
		}
		if (mode == null)
		{
			if (this.playlist != null) {
				return this.playlist.repeatMode;
			}
			if (this.audioService != null) {
				return this.audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same lookup order as getRepeatMode, using "PLAYLIST_MODE" and defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences preferences = getModePreferences();
		Playlist.ShuffleMode mode;
		if (preferences != null) {
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			mode = null;
		}
		if (mode == null)
		{
			if (this.playlist != null) {
				return this.playlist.shuffleMode;
			}
			if (this.audioService != null) {
				return this.audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Called from onPause and before a refresh. It stores the list position, and the playlist's
	 * state and current index when a playlist exists. Nothing is written before the layout manager
	 * exists.
	 */
	private void savePlaybackState()
	{
		if (this.layoutManager != null)
		{
			int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example on an empty list, so row 0 is stored
			// instead.
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);
					if (this.playlist != null)
					{
						editor.putString("playerState", this.playlist.state.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds a playlist isSameAs this one, whether or not it is actually
	 * playing. Controls and broadcasts use it to ignore a service working on another playlist.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
	}

	private boolean canWriteSettings()
	{
		// Settings.System.canWrite exists from API 23 (M). Below that, the method returns true
		// without checking.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
		// A missing manager counts as having telephony.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * refreshMenuItem is null until onCreateOptionsMenu runs. In that case the request is stored
	 * in refreshPending and replayed there.
	 */
	private void startRefreshAnimation()
	{
		if (this.refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.refreshPending = false;
		}
		else
		{
			this.refreshPending = true;
		}
	}

	private void resetSeekBar()
	{
		if (this.seekBar == null) {
			this.seekBar = findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Clears refreshPending even without a menu item, so a stale request is not replayed later.
	 */
	private void stopRefreshAnimation()
	{
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.refreshPending = false;
	}

	/**
	 * Rebuilds the player controls from the service. The seek bar is looked up on every call
	 * because onStop nulls the field.
	 */
	private void refreshPlaybackUi()
	{
		this.seekBar = findViewById(R.id.seekbar);
		if (this.seekBar != null)
		{
			// Live controls are shown only while the service holds this activity's playlist.
			// Otherwise everything is reset to a disabled, 0:00, no_track state.
			if ((this.audioService != null) && (isPlayingCurrentPlaylist()))
			{
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack())
				{
					this.seekBar.setMax(this.audioService.getDuration());
					// The service title replaces the title line only when that line is unset or
					// shows no_track. Now-playing text received from broadcasts is therefore not
					// overwritten on every refresh.
					if ((this.titleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
						setCurrentTrackTitle(this.audioService.getTrackTitle());
					}
					int position = this.audioService.getPosition();
					String positionText;
					if (position != -1)
					{
						this.seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					}
					else
					{
						this.seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTimeText(positionText);
					int duration = this.audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					// Starts the once-a-second progressUpdater chain, but only while playing.
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				}
				else
				{
					this.seekBar.setProgress(0);
				}
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						if ((fromUser) && (Audio500819.this.audioService != null))
						{
							// Seeking is forwarded only for this activity's playlist. The time
							// label follows the drag either way.
							if (Audio500819.this.isPlayingCurrentPlaylist()) {
								Audio500819.this.audioService.seekTo(progress);
							}
							Audio500819.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayPauseButtons(this.audioService.isPlaying());
				return;
			}
			// The else path also redraws the list, so rows drop any playing or paused marking.
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setCurrentTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Hands the current playlist to the manager through its static slot and asks it to write
	 * "Audio500819_playlist.json". The manager replies with PLAYLIST_SAVED or an ERROR_SAVING
	 * status.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.renvafen.josadab.Audio500819.PlaylistManager.action.SAVE", null, this, Audio500819_PlaylistManager.class);
		intent.putExtra("com.renvafen.josadab.PlaylistManager.extra.FILENAME", "Audio500819_playlist.json");
		Audio500819_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	private void startBlinking()
	{
		if (this.blinkHelper != null) {
			this.blinkHelper.start();
		}
	}

	/**
	 * Makes the label visible again, because the last blink tick may have left it INVISIBLE.
	 */
	private void stopBlinking()
	{
		if ((this.blinkHelper != null) && (this.currentTimeView != null))
		{
			this.blinkHelper.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	public final void onPlaylistItemSelected(int index)
	{
		// Negative indexes are ignored, so no play request is built for them.
		if (index < 0) {
			return;
		}
		playTrackAt(index);
	}

	/**
	 * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share) and its item id carries the track index. onContextItemSelected reads both back. An
	 * invalid index adds no entries at all.
	 */
	@Override
	public final void onCreatePlaylistContextMenu(ContextMenu menu, int index)
	{
		if ((this.playlist != null) && (this.playlist.isValidIndex(index)))
		{
			AudioItem item = this.playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices with telephony, matching the check in
			// setRingtoneFromTrack.
			if ((this.ringtoneMenuEnabled) && (hasTelephony())) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenuEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenuEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio500819_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared checker whether the parent activity can be reached, passing the key
		// "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 is the system write-settings screen opened by
		// requestWriteSettingsPermission. The result code is not consulted; canWriteSettings is
		// checked again instead.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// The pending pair survives the trip to the settings screen. Both values must
				// still be set to continue with the storage step.
				if ((this.pendingRequestCode != -1) && (this.pendingPermissionTrack != -1)) {
					retryWithStoragePermission(this.pendingRequestCode, this.pendingPermissionTrack);
				}
			}
			else
			{
				this.pendingRequestCode = -1;
				this.pendingPermissionTrack = -1;
			}
		}
		// super runs for every request code, including 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the player control buttons. Play, pause and stop go to the service only when it is
	 * connected. Without a service, prev and next move only the local playlist cursor.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play)
		{
			if (this.audioService != null)
			{
				// Play always hands the activity's playlist to the service first, so the button
				// can switch the service from another playlist to this one. TRACK_INDEX is the
				// current index, or 0 when there is no playlist.
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startPosition = 0;
				Intent intent = new Intent(this.audioService.playAction(), null, this, this.audioService.getClass());
				intent.putExtra("com.renvafen.josadab.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				intent.putExtra("com.renvafen.josadab.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		}
		else if (id == R.id.pause)
		{
			if (this.audioService != null) {
				startService(new Intent(this.audioService.pauseAction(), null, this, this.audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (this.audioService != null) {
				startService(new Intent(this.audioService.stopAction(), null, this, this.audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// When the service holds this playlist it moves the track itself. Otherwise only the
			// local cursor moves, through previous or advance(MANUAL), and the list is redrawn to
			// show the new current row.
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(this.audioService.previousAction(), null, this, this.audioService.getClass()));
				return;
			}
			if (this.playlist != null)
			{
				this.playlist.previous();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(this.audioService.nextAction(), null, this, this.audioService.getClass()));
				return;
			}
			if (this.playlist != null)
			{
				this.playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between its two modes, and the toast text confirms the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step is persisted
			// and shown as a toast.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
			case OFF: 
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK: 
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS: 
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default: 
				break;
			}
		}
	}

	/**
	 * Decodes the action from the menu item's group id and the track index from its item id. Every
	 * handled group returns true even when its checks fail, so the event is not passed on.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int itemId = menuItem.getItemId();
		// Item id -1 means the entry is not tied to a track, so the default handling applies.
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		// Group 6 stores the item and opens the progress dialog. onPrepareDialog(3) then starts
		// the metadata fetch for it.
		if (groupId == 6)
		{
			if (this.playlist != null)
			{
				AudioItem item = this.playlist.getItem(itemId);
				if (item != null)
				{
					this.trackInfoItem = item;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId)
		{
		case 1: 
			if (this.ringtoneMenuEnabled)
			{
				// Groups 1 to 3 use the group id as the permission request code. With
				// WRITE_SETTINGS already allowed, the flow goes straight to the storage step;
				// otherwise it opens the system settings screen first.
				if (canWriteSettings()) {
					retryWithStoragePermission(1, itemId);
				} else {
					requestWriteSettingsPermission(1, itemId);
				}
			}
			return true;
		case 2: 
			if (this.notificationMenuEnabled)
			{
				if (canWriteSettings()) {
					retryWithStoragePermission(2, itemId);
				} else {
					requestWriteSettingsPermission(2, itemId);
				}
			}
			return true;
		case 3: 
			if (this.alarmMenuEnabled)
			{
				if (canWriteSettings()) {
					retryWithStoragePermission(3, itemId);
				} else {
					requestWriteSettingsPermission(3, itemId);
				}
			}
			return true;
		case 4: 
			if (this.shareMenuEnabled)
			{
				Intent shareIntent = null;
				if (this.playlist != null)
				{
					AudioItem item = this.playlist.getItem(itemId);
					if (item != null)
					{
						String description = describeItem(item);
						// describeItem always wraps its text in listening_to, so the app-label
						// fallback applies only if that whole string comes out empty.
						String text = description.length() == 0 ? getString(R.string.listening_to, AppInfo.getLabel(this, this.titleKeyIndex)) : description;
						shareIntent = new Intent("android.intent.action.SEND");
						shareIntent.setType("text/plain");
						shareIntent.putExtra("android.intent.extra.TEXT", text);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			return true;
		// Group 11: download a non-live playable track, then play it. The play request travels
		// inside a PendingIntent for the cache service to fire when the download completes. It
		// carries a second PendingIntent that reloads the saved playlist.
		case 11: 
			if (this.playlist != null)
			{
				AudioItem item = this.playlist.getItem(itemId);
				if ((item != null) && (item.isPlayable()) && (!item.type.isLive()))
				{
					// NotificationIdGenerator.next supplies request codes. PendingIntents
					// differing only in extras but sharing a request code would match each other,
					// so each one gets its own code.
					int requestId = NotificationIdGenerator.next();
					Playlist currentPlaylist = this.playlist;
					String title = item.title;
					Intent playIntent = new Intent("com.renvafen.josadab.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.renvafen.josadab.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.renvafen.josadab.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.renvafen.josadab.extra.PLAYLIST_ID", currentPlaylist.playlistId);
					}
					playIntent.putExtra("com.renvafen.josadab.extra.PLAYLIST_MANAGER_PREFIX", Audio500819_PlaylistManager.getActionPrefix());
					if ((title != null) && (!title.isEmpty())) {
						playIntent.putExtra("com.renvafen.josadab.extra.TITLE", title);
					}
					Intent loadIntent = Audio500819_PlaylistManager.createLoadIntent(this, "Audio500819_playlist.json");
					playIntent.putExtra("com.renvafen.josadab.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIdGenerator.next(), loadIntent, 0));
					PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
					if (playPendingIntent != null)
					{
						// With the cache service bound it is called directly. Otherwise an
						// explicit DOWNLOAD intent carries the same url and autoplay intent.
						if (this.audioCacheService != null)
						{
							this.audioCacheService.startDownload(item.url, false, true, playPendingIntent);
						}
						else
						{
							Intent downloadIntent = new Intent("com.renvafen.josadab.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.renvafen.josadab.extra.FROM_URI", item.url);
							downloadIntent.putExtra("com.renvafen.josadab.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.renvafen.josadab.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}
						return true;
					}
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
			}
			return true;
		// Group 12 downloads only, for the same playable non-live tracks, with autoplay false in
		// the intent path.
		case 12: 
			if (this.playlist != null)
			{
				AudioItem item = this.playlist.getItem(itemId);
				if ((item != null) && (item.isPlayable()) && (!item.type.isLive()))
				{
					if (this.audioCacheService != null)
					{
						this.audioCacheService.downloadFile(item.url);
						return true;
					}
					Intent downloadIntent = new Intent("com.renvafen.josadab.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.renvafen.josadab.extra.FROM_URI", item.url);
					downloadIntent.putExtra("com.renvafen.josadab.extra.AUTOPLAY", false);
					startService(downloadIntent);
					return true;
				}
			}
			return true;
		// Group 13 cancels a download only through a bound cache service; there is no intent
		// fallback.
		case 13: 
			if ((this.playlist != null) && (this.audioCacheService != null))
			{
				AudioItem item = this.playlist.getItem(itemId);
				if (item != null)
				{
					this.audioCacheService.cancelDownload(item.url);
					return true;
				}
			}
			return true;
		// Groups 14 and 15 both simply play the track.
		case 14: 
		case 15: 
			playTrackAt(itemId);
			return true;
		// Groups 16 and 17 pause or stop only when the service holds this playlist and the index
		// isSelectable. Auto-play is turned off first.
		case 16: 
			if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isSelectable(itemId)))
			{
				this.audioService.startPosition = 0;
				this.audioService.setAutoPlay(false);
				Intent pauseIntent = new Intent(this.audioService.pauseAction(), null, this, this.audioService.getClass());
				startService(pauseIntent);
			}
			return true;
		case 17: 
			if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isSelectable(itemId)))
			{
				this.audioService.startPosition = 0;
				this.audioService.setAutoPlay(false);
				Intent stopIntent = new Intent(this.audioService.stopAction(), null, this, this.audioService.getClass());
				startService(stopIntent);
			}
			return true;
		// Group 18 resets the stored progress for the track's url to 0. When the service holds
		// this playlist it also seeks the service to 0. Without a cache service, only the seek
		// applies, and only in that same-playlist case.
		case 18: 
			if ((this.audioService != null) && (this.playlist != null))
			{
				boolean changed = false;
				if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isSelectable(itemId)))
				{
					this.audioService.startPosition = 0;
					this.audioService.setAutoPlay(false);
					this.audioService.seekTo(0);
					if (this.audioCacheService != null) {
						this.audioCacheService.setItemProgress(this.playlist.getUrl(itemId), 0);
					}
					changed = true;
				}
				else if (this.audioCacheService != null)
				{
					this.audioCacheService.setItemProgress(this.playlist.getUrl(itemId), 0);
					changed = true;
				}
				if (changed)
				{
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		// Group 19 deletes the cached file, directly or through a DELETE intent when the cache
		// service is not bound.
		case 19: 
			if (this.playlist != null)
			{
				AudioItem item = this.playlist.getItem(itemId);
				if (item != null)
				{
					if (this.audioCacheService != null)
					{
						this.audioCacheService.deleteCached(item.url);
						return true;
					}
					Intent deleteIntent = new Intent("com.renvafen.josadab.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.renvafen.josadab.extra.FROM_URI", item.url);
					startService(deleteIntent);
					return true;
				}
			}
			return true;
		default: 
			return super.onContextItemSelected(menuItem);
		}
	}

	/**
	 * Sets up the controls and the list, restores saved state, then starts the playlist. It either
	 * asks the manager to load a saved copy, builds the playlist directly from resources, or waits
	 * for work the manager already has running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio500819_activity_title);

		// Inflate music controls
		ViewStub controlsStub = findViewById(R.id.music_controls);
		// The controls are inflated from a ViewStub. If inflation yields nothing, the stub is
		// hidden.
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			// The inflated view keeps the id from its layout.
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// The lookups below find nothing when the controls layout lacks a button; each listener is
		// attached only to buttons that exist.
		if (this.playButton == null) {
			this.playButton = findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton stopButton = findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// The list is assumed present: recyclerView is used without a null check here and later.
		this.recyclerView = findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.titleKeyIndex == -1) {
			this.titleKeyIndex = AppInfo.getTitleKey(this);
		}
		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			// A track info dialog is restored when it was showing or when a fetch was in progress
			// (trackInfoItem saved). Either case sets restoringTrackInfo.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastMetadataHtml = savedInstanceState.getString("LastBad7Html");
			this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.trackInfoItem != null) {
				restoringTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Restoring the title line here also sets statusText, so refreshPlaybackUi sees the
			// restored text rather than null.
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setCurrentTrackTitle(this.statusText);
			}
			this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}
		Intent launchIntent = getIntent();
		if (launchIntent != null)
		{
			// -1 when the launch intent has no "AutoPlayTrack" extra.
			this.autoPlayTrackIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
		}
		this.autoPlayPending = false;

		// Handle playlist setup
		if (!Audio500819_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Runs only while the manager is idle. An expandable playlist is loaded from its saved
			// file; any other playlist is built synchronously from the resource arrays and shown
			// at once.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio500819_track_types, R.array.Audio500819_track_files);
			if (this.playlistExpandable)
			{
				this.refreshNeeded = true;
				// Reuses a saved playlist up to a day old. While a track info dialog is being
				// restored, 0 is passed instead.
				loadPlaylist((!this.showingTrackInfo) && (!restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.storageKey = "Audio500819/playlist_938897_367906_500819";
				// withResources returns the expander that carries the four track arrays; the
				// remaining settings go on that returned object.
				Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this, R.array.Audio500819_track_files, R.array.Audio500819_track_titles, R.array.Audio500819_track_descriptions, R.array.Audio500819_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.playlistId = getClass().getName();
				this.playlist = resourceExpander.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// While the manager is busy, the flags come from saved state after recreation and are
			// computed afresh on a first launch. The playlist itself arrives later through
			// PlaylistManagerReceiver.
			if (savedInstanceState == null)
			{
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio500819_track_types, R.array.Audio500819_track_files);
				this.refreshNeeded = this.playlistExpandable;
			}
			// Resumes the refresh animation for an expansion that is already running.
			if (Audio500819_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// The hardware volume keys adjust playback volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Position.CONTENT);
		// The starting display rotation is recorded once, at creation.
		Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			this.initialRotation = display.getRotation();
		}
		// -1 selects the toolbar theme's text colour until onToolbarSwatchReady supplies an
		// accent.
		applyThemeColors(-1);
	}

	/**
	 * Creates the track info dialog (2) and the progress dialog shown while track info loads (3).
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case 2: 
			// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll position.
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					// Clearing showingTrackInfo on OK or cancel stops onSaveInstanceState from
					// recreating the dialog.
					Audio500819.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					Audio500819.this.showingTrackInfo = false;
				}
			}).create();
		case 3: 
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				/**
				 * Cancels the running track info task and resets its state.
				 */
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					// The dialog is removed only when a task was running. Cancelling after the
					// result arrived has nothing to clean up, because the result path already
					// removes dialog 3.
					if (Audio500819.this.currentTrackInfoTask != null)
					{
						Audio500819.this.currentTrackInfoTask.cancel(true);
						Audio500819.this.currentTrackInfoTask = null;
						Audio500819.this.trackInfoItem = null;
						Audio500819.this.removeDialog(3);
					}
				}
			});
			return progressDialog;
		default: 
			return super.onCreateDialog(id);
		}
	}

	/**
	 * The share action is promoted to the toolbar when enabled, otherwise removed. The refresh
	 * item is kept only for playlists needing expansion, and it replays any animation asked for
	 * before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (this.refreshNeeded)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshPending) {
				startRefreshAnimation();
			}
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Position.CONTENT);
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any metadata fetch still running when the activity is destroyed.
		if (this.currentTrackInfoTask != null)
		{
			this.currentTrackInfoTask.cancel(true);
			this.currentTrackInfoTask = null;
		}
		this.trackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Shuffle items apply their mode but leave handled false, so they still reach super. Repeat
	 * items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled = false;
		switch (menuItem.getItemId())
		{
		// This entry always answers with the no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The list position is saved before expanding, so refreshPlaylistAdapter can scroll
			// back to it afterwards.
			savePlaybackState();
			expandPlaylist();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.share:
			// Share text priority: the service's current title and url, then the playlist's
			// current item, then a fallback label from AppInfo.
			String description = "";
			// A service track counts only if its title is non-empty and not the no_track text. A
			// url is appended after a space, or used alone.
			if (this.audioService != null && this.audioService.hasTrack()) {
				String title = this.audioService.getTrackTitle();
				if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
					description = getString(R.string.listening_to, title);
				}
				AudioItem item = this.audioService.getCurrentItem();
				if ((item != null) && (item.hasUrl())) {
					if (description.length() > 0) {
						description = description + " ";
					}
					description = description + item.url;
				}
			} else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
				description = describeItem(this.playlist.getItem());
			}
			String shareText = description.length() == 0 ? getString(R.string.listening_to, AppInfo.getLabel(this, this.titleKeyIndex)) : description;
			Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra("android.intent.extra.TEXT", shareText);
			startActivity(shareIntent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (this.audioService != null) {
				startService(new Intent(this.audioService.stopAction(), null, this, this.audioService.getClass()));
			}
			handled = true;
			break;
		default:
			break;
		}
		if (handled) {
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Each pause records the list position and playlist state. It also ends the
	 * configuration-change marker.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		this.resumingFromConfig = false;
	}

	/**
	 * Fills the track info dialog (2) or starts loading track info for the progress dialog (3).
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Dialog 2 shows each section (heading, divider line, text) only when its field is
		// non-empty. Dialog 3 starts the metadata fetch for trackInfoItem that fits the item's
		// source.
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if ((this.showingTrackInfo) && (this.trackInfoView != null))
			{
				TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
				{
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
				if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
				if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
				{
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
				if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
				if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied in a posted runnable, so it runs
						// after the dialog has been laid out and the scroll view knows its height.
						final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, Audio500819.this.trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem requestedItem = this.trackInfoItem;
			if (requestedItem != null)
			{
				// Live streams need a network request only when hasNewMetadata says the url is
				// new. Otherwise empty metadata goes straight to onShoutcastInfoLoaded, which
				// shows only the title and description.
				if (requestedItem.type.isLive())
				{
					if (hasNewMetadata(requestedItem.url))
					{
						// The item stays recorded while the task runs, so a recreation during the
						// fetch restarts it.
						this.trackInfoItem = requestedItem;
						ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(new Audio500819_StationInfoListener(this, requestedItem));
						this.currentTrackInfoTask = shoutcastTask;
						shoutcastTask.execute(requestedItem.url);
						return;
					}
					onShoutcastInfoLoaded(requestedItem, TrackMetadata.empty());
					return;
				}
				this.trackInfoItem = requestedItem;
				// A read that fails shows the unable_to_get_track_info toast instead.
				TrackInfoListener trackInfoListener = new Audio500819_TrackDetailsDisplay(this, requestedItem);
				Runnable trackInfoFailure = new Audio500819_TrackInfoFailure(this);
				// Bundled assets are read through a file descriptor and remote items through their
				// url. Both tasks report to the same details listener and failure runnable.
				if (requestedItem.isAsset())
				{
					AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoListener, trackInfoFailure);
					this.currentTrackInfoTask = assetTask;
					try
					{
						String url = requestedItem.url;
						String folder = this.playlist.folder;
						// An asset sits under the playlist's folder when one is set. For folder
						// "audio" and url "a.mp3" the path is "audio/a.mp3"; with an empty folder
						// it is just "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetTask.execute(getAssets().openFd(path));
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						// When the asset cannot be opened, Audio500819_ItemInfoDisplay is posted
						// to show what the item itself provides.
						if (this.handler != null) {
							this.handler.post(new Audio500819_ItemInfoDisplay(this, requestedItem));
						}
						return;
					}
				}
				UrlMetadataTask urlTask = new UrlMetadataTask(trackInfoListener, trackInfoFailure);
				this.currentTrackInfoTask = urlTask;
				urlTask.execute(requestedItem.url);
				return;
			}
			// No item to fetch, for example after the task fields were cleared. The progress
			// dialog is removed in a posted runnable so the removal runs after this prepare call
			// returns.
			if (this.handler != null) {
				this.handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Audio500819.this.removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Runs each time the menu is shown. It checks the shuffle and repeat sub-menu entries that
	 * match the stored modes, so a change made with the indicator buttons is reflected.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null)
			{
				MenuItem checkedShuffleItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedShuffleItem != null) {
					checkedShuffleItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
				case ONE_TRACK: 
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS: 
					checkedId = R.id.repeat_mode_all;
					break;
				default: 
					break;
				}
				MenuItem checkedRepeatItem = repeatSubMenu.findItem(checkedId);
				if (checkedRepeatItem != null) {
					checkedRepeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1: 
			// grantResults is empty when the request was interrupted. Only an explicit grant
			// proceeds, and the pending pair is cleared either way.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtoneFromTrack(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2: 
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtoneFromTrack(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3: 
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtoneFromTrack(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		// Codes other than 1 to 3 go to super, but the pending pair is still cleared below.
		default: 
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		this.pendingRequestCode = -1;
		this.pendingPermissionTrack = -1;
	}

	/**
	 * Only expandable playlists are refreshed on return. The manager status picks the path:
	 * EXPANDED expands again from resources, SAVED reloads a copy up to a day old, and any other
	 * status leaves the playlist unchanged.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (this.playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus playlistStatus = Audio500819_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being retained for a configuration change. onPause clears the
		// mark.
		this.resumingFromConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Every key written here is read back in onCreate, so the names in the two methods must match
	 * exactly.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (this.trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastMetadataHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog shows. Otherwise
		// no offset is written and onCreate falls back to 0.
		if ((this.showingTrackInfo) && (this.trackInfoView != null))
		{
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
		outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Reads the player type preference each time the activity becomes visible.
		this.playerType = PodcastPreferences.getPlayerType(this);
		// serviceBindRequested blocks a second bind while the first is pending.
		if ((!this.serviceBound) && (!this.serviceBindRequested))
		{
			this.serviceBindRequested = true;
			// Binding with the START action gets AUTO_CREATE to create the service if needed.
			// serviceBindRequested is set first, so another onStart or playTrackAt does not bind
			// again.
			Intent startIntent = new Intent("com.renvafen.josadab.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.renvafen.josadab.extra.PLAYER_TYPE", 0);
			bindService(startIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.cacheServiceBound)
		{
			// bindService's return value becomes the flag. A failed bind leaves it false, so
			// onStop does not unbind a connection that never existed.
			this.cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null. onStop unregisters it and nulls
		// the field, so registrations never stack up.
		if (this.audioServiceReceiver == null)
		{
			IntentFilter serviceFilter = new IntentFilter("com.renvafen.josadab.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.renvafen.josadab.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.renvafen.josadab.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.renvafen.josadab.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.renvafen.josadab.broadcast.ERROR");
			serviceFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			this.broadcastManager.registerReceiver(this.audioServiceReceiver, serviceFilter);
		}
		if (this.setRingtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.renvafen.josadab.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.renvafen.josadab.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
		}
		if (this.playlistManagerReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.renvafen.josadab.Audio500819.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.renvafen.josadab.Audio500819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.renvafen.josadab.Audio500819.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.renvafen.josadab.Audio500819.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.renvafen.josadab.Audio500819.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
		}
		// Runs before the service has connected, so the controls start in their reset state until
		// onServiceConnected refreshes them.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Saves the playlist on the way out unless the manager is already saving or expanding it.
		if ((this.playlistExpandable) && (!Audio500819_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}
		if (this.cacheSyncTask != null)
		{
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// Unbinds when a bind was requested even if it has not connected yet, and clears both
		// flags so the next onStart binds afresh.
		if (this.serviceBindRequested)
		{
			unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}
		if (this.cacheServiceBound)
		{
			unbindService(this.cacheServiceConnection);
			this.cacheServiceBound = false;
		}
		if (this.audioServiceReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Cached views are dropped so the next refresh looks them up again.
		this.titleView = null;
		this.seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarRgb, int accentRgb)
	{
		// A toolbar colour of -1 leaves the controls background unchanged; the accent is still
		// applied.
		if (toolbarRgb != -1)
		{
			this.toolbarColor = toolbarRgb;
			LinearLayout controlsLayout = findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(accentRgb);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.renvafen.josadab.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.renvafen.josadab.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver
	extends BroadcastReceiver
	{
		/**
		 * Applies playlist manager broadcasts to the activity's playlist and UI.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean syncService;
			Playlist loadedPlaylist;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;

			if ("com.renvafen.josadab.Audio500819.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before this.playlist is replaced: the service follows the load when it
				// has no playlist or holds the previous version of this one.
				syncService = false;
				if ((Audio500819.this.audioService != null) && ((Audio500819.this.audioService.getPlaylist() == null) || (Audio500819.this.audioService.getPlaylist().isSameAs(Audio500819.this.playlist)))) {
					syncService = true;
				}
				// The stored modes override whatever the saved file carried.
				repeatMode = Audio500819.this.getRepeatMode();
				shuffleMode = Audio500819.this.getShuffleMode();
				loadedPlaylist = Audio500819_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio500819.this.playlist = loadedPlaylist;
					Audio500819.this.playlist.repeatMode = repeatMode;
					Audio500819.this.playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist runs before the adapter refresh, so the current index
					// recovered from the service is already set when the list is drawn.
					Audio500819.this.syncServicePlaylist(Audio500819.this.playlist);
					Audio500819.this.refreshPlaylistAdapter();
					Audio500819.this.updateModeIndicators();
					// Writes the loaded playlist straight back to its file through the manager.
					Audio500819.this.savePlaylist();
					if (syncService)
					{
						Audio500819.this.audioService.setPlaylist(Audio500819.this.playlist);
						Audio500819.this.audioService.startPosition = 0;
					}
					Audio500819.this.refreshPlaybackUi();
					if ((Audio500819.this.audioService != null) && (Audio500819.this.isPlayingCurrentPlaylist()) && (Audio500819.this.audioService.getPlayerState() == AudioService.PlaybackState.Paused)) {
						Audio500819.this.startBlinking();
					}
				}
				return;
			}
			// No usable saved copy, so the playlist is rebuilt from resources and a
			// PLAYLIST_EXPANDED broadcast follows.
			if ("com.renvafen.josadab.Audio500819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio500819.this.expandPlaylist();
				return;
			}
			// Same adoption as a load, but the result is not saved here because the expand request
			// already asked the manager to save. The refresh animation ends even when no playlist
			// came back.
			if ("com.renvafen.josadab.Audio500819.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				syncService = false;
				if ((Audio500819.this.audioService != null) && ((Audio500819.this.audioService.getPlaylist() == null) || (Audio500819.this.audioService.getPlaylist().isSameAs(Audio500819.this.playlist)))) {
					syncService = true;
				}
				repeatMode = Audio500819.this.getRepeatMode();
				shuffleMode = Audio500819.this.getShuffleMode();
				loadedPlaylist = Audio500819_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio500819.this.playlist = loadedPlaylist;
					Audio500819.this.playlist.repeatMode = repeatMode;
					Audio500819.this.playlist.shuffleMode = shuffleMode;
					Audio500819.this.syncServicePlaylist(Audio500819.this.playlist);
					Audio500819.this.refreshPlaylistAdapter();
					Audio500819.this.updateModeIndicators();
					if (syncService)
					{
						Audio500819.this.audioService.setPlaylist(Audio500819.this.playlist);
						Audio500819.this.audioService.startPosition = 0;
					}
				}
				Audio500819.this.stopRefreshAnimation();
				return;
			}
			// Only ERROR broadcasts are examined. An ERROR_EXPANDING status stops the refresh
			// animation; ERROR_SAVING and ERROR_LOADING cause no change.
			if (!"com.renvafen.josadab.Audio500819.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.renvafen.josadab.Audio500819.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.renvafen.josadab.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							Audio500819.this.stopRefreshAnimation();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver
	extends BroadcastReceiver
	{
		/**
		 * Receives audio service broadcasts and updates the player controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is ignored while the service works on another playlist, so this
			// screen never shows another playlist's progress or title.
			if (!Audio500819.this.isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.renvafen.josadab.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.renvafen.josadab.extra.STATE");
				switch (AudioService.PlaybackState.valueOf(state))
				{
				// Preparing shows the new title and the pause button and resets the position.
				// Paused shows play and blinks the time label. Playing rebuilds the controls from
				// the service.
				case Preparing: 
					if (Audio500819.this.audioService != null) {
						Audio500819.this.setCurrentTrackTitle(Audio500819.this.audioService.getTrackTitle());
					}
					Audio500819.this.updatePlayPauseButtons(true);
					Audio500819.this.stopBlinking();
					if (Audio500819.this.seekBar != null) {
						Audio500819.this.seekBar.setProgress(0);
					}
					Audio500819.this.setCurrentTimeText("0:00");
					break;
				case Stopped: 
					Audio500819.this.resetSeekBar();
					Audio500819.this.updatePlayPauseButtons(false);
					Audio500819.this.stopBlinking();
					// On stop, a real title is blanked, while a no_track label is left as it is.
					if ((Audio500819.this.statusText != null) && (!Audio500819.this.statusText.equals(Audio500819.this.getString(R.string.no_track)))) {
						Audio500819.this.setCurrentTrackTitle("");
					}
					break;
				case Playing: 
					Audio500819.this.refreshPlaybackUi();
					Audio500819.this.updatePlayPauseButtons(true);
					Audio500819.this.stopBlinking();
					break;
				case Paused: 
					Audio500819.this.updatePlayPauseButtons(false);
					Audio500819.this.startBlinking();
					break;
				default: 
					break;
				}
				// Every state change redraws the list so the row markers follow the service.
				RecyclerView.Adapter adapter = Audio500819.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// Position updates move the seek bar and label only when the seek bar has been looked
			// up.
			if ("com.renvafen.josadab.broadcast.POSITION_CHANGED".equals(action))
			{
				if (Audio500819.this.seekBar != null)
				{
					int position = intent.getIntExtra("com.renvafen.josadab.extra.SEEK_POSITION", 0);
					Audio500819.this.seekBar.setProgress(position);
					Audio500819.this.setCurrentTimeText(TimeFormatter.format(position));
					return;
				}
				return;
			}
			if ("com.renvafen.josadab.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.renvafen.josadab.extra.NOW_PLAYING_TEXT");
				if ((nowPlaying != null) && (nowPlaying.length() != 0))
				{
					// Non-empty text is blanked when the service is stopped and a title other than
					// no_track is showing. Empty text becomes the no_track label.
					if ((Audio500819.this.audioService != null) && (Audio500819.this.audioService.getPlayerState() == AudioService.PlaybackState.Stopped) && (Audio500819.this.statusText != null) && (!Audio500819.this.statusText.equals(Audio500819.this.getString(R.string.no_track)))) {
						nowPlaying = "";
					}
				}
				else
				{
					nowPlaying = Audio500819.this.getString(R.string.no_track);
				}
				Audio500819.this.setCurrentTrackTitle(nowPlaying);
				return;
			}
			// TRACK_CHANGED causes no action here. An ERROR broadcast with a message shows that
			// message in the title line.
			if ((!"com.renvafen.josadab.broadcast.TRACK_CHANGED".equals(action)) && ("com.renvafen.josadab.broadcast.ERROR".equals(action)))
			{
				String errorMessage = intent.getStringExtra("com.renvafen.josadab.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio500819.this.setCurrentTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records for each playlist item with the files on disk and the
	 * service's playback state. It returns whether any record changed, so onPostExecute can redraw
	 * the list.
	 */
	final class CacheSyncTask
	extends AsyncTask<Void,Void,Boolean>
	{
		/**
		 * Must be set before execute. The background work reads the activity's playlist and
		 * services through this reference.
		 */
		Audio500819 activity;

		/**
		 * Synchronizes cache state in the background for the currently loaded playlist.
		 */
		@Override
		protected final Boolean doInBackground(Void... params)
		{
			Playlist currentPlaylist = this.activity.playlist;
			boolean changed = false;
			// Without a playlist or a bound cache service nothing is checked and false is
			// returned.
			if ((currentPlaylist != null) && (this.activity.audioCacheService != null))
			{
				boolean filesAvailable = CacheConditions.filesAvailable();
				boolean downloadsAllowed = CacheConditions.downloadsAllowed();
				if (this.activity.audioService != null)
				{
					boolean isServicePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in for the
					// current item, so no item here counts as current.
					AudioItem currentItem = isServicePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = this.activity.playlist.size();
					changed = false;
					// Checks isCancelled before each item, so cancelling from onStop stops the
					// loop between items.
					for (int index = 0; (index < size) && (!isCancelled()); index++)
					{
						AudioItem audioItem = this.activity.playlist.getItem(index);
						if (audioItem != null)
						{
							String url = audioItem.url;
							boolean isCurrentItem = audioItem.matches(currentItem);
							if (this.activity.audioCacheService.hasItem(url))
							{
								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
								if (cacheItem.saved)
								{
									// A saved record whose file is missing, or whose files are not
									// available, is marked unsaved.
									if (!(filesAvailable && this.activity.isCachedFilePresent(cacheItem.filePath)))
									{
										this.activity.audioCacheService.setItemSaved(url, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
								{
									// A DOWNLOADED record not yet marked saved becomes saved when
									// its file exists. Otherwise it is reset to NONE.
									if (filesAvailable && this.activity.isCachedFilePresent(cacheItem.filePath)) {
										this.activity.audioCacheService.setItemSaved(url, true);
									} else {
										this.activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
									}
									changed = true;
								}
								CacheItem.Status status = cacheItem.status;
								// Queued downloads start only when downloads are allowed and the
								// item is playable and not live. A PLAYING or STREAMING record
								// that is not this playlist's current item is set to STOPPED.
								if ((downloadsAllowed) && (status == CacheItem.Status.QUEUED))
								{
									if ((audioItem.isPlayable()) && (!audioItem.type.isLive())) {
										this.activity.audioCacheService.downloadFile(audioItem.url);
									}
								}
								else if (((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) && ((!isServicePlaylist) || (!isCurrentItem)))
								{
									this.activity.audioCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// The current item's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. In any other state the continue
							// leaves the record unchanged.
							if ((isServicePlaylist) && (isCurrentItem))
							{
								CacheItem.Status newStatus;
								if (this.activity.audioService.isPlaying())
								{
									if (this.activity.audioService.isStreaming())
									{
										newStatus = CacheItem.Status.STREAMING;
									}
									else
									{
										newStatus = CacheItem.Status.PLAYING;
									}
								}
								else
								{
									if (!this.activity.audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.Status.PAUSED;
								}
								this.activity.audioCacheService.setItemStatus(url, newStatus);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a service, only the saved and downloaded flags are reconciled.
					// Playback statuses are left alone.
					int size = this.activity.playlist.size();
					changed = false;
					for (int index = 0; (index < size) && (!isCancelled()); index++)
					{
						AudioItem audioItem = this.activity.playlist.getItem(index);
						if (audioItem != null)
						{
							String url = audioItem.url;
							if (this.activity.audioCacheService.hasItem(url))
							{
								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
								if (cacheItem.saved)
								{
									// The continue skips an item whose saved file is still
									// present, so changed is not set for it.
									if (filesAvailable && this.activity.isCachedFilePresent(cacheItem.filePath)) {
										continue;
									}
									this.activity.audioCacheService.setItemSaved(url, false);
								}
								else
								{
									// Records that are neither saved nor DOWNLOADED are skipped.
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (filesAvailable && this.activity.isCachedFilePresent(cacheItem.filePath)) {
										this.activity.audioCacheService.setItemSaved(url, true);
									} else {
										this.activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {}

		/**
		 * Refreshes the list when the cache sync changed any item.
		 */
		@Override
		protected final void onPostExecute(Boolean changed)
		{
			// The list is redrawn only when the task was not cancelled and something changed.
			if ((!isCancelled()) && (changed) && (this.activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
