/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. The most recently loaded or expanded playlist
 * lives in a static field, so it outlives the service instance and static accessors can read it.
 * Every status change is also written to shared preferences, so other components can poll it
 * through getStatus without binding. Cancel requests take effect in onStartCommand on the main
 * thread, which flags the running reader or expander while the worker may still be blocked in it.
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

public class Audio500817_PlaylistManager extends IntentService {
	private static final String PREFIX = "com.renvafen.josadab.Audio500817.PlaylistManager.";
	private static final String PREFS_NAME = "com.renvafen.josadab.Audio500817.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Each broadcast action is this prefix plus a name such as PLAYLIST_LOADED or ERROR.
	 */
	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	/**
	 * This is the default maximum age of a saved playlist when a load intent carries no age extra.
	 */
	private static final long MILLISECS_PER_DAY = 86400000L;

  // Intent actions
	private static final String ACTION_PREFIX = PREFIX + "action.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
  
  // Intent extras
	private static final String EXTRA_PREFIX = "com.renvafen.josadab.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * This field is static so the playlist survives between intents and service instances; LOAD,
	 * EXPAND and setCurrentPlaylist each replace it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * reader and expander are volatile because the worker thread assigns them and onStartCommand
	 * reads them on the main thread to cancel.
	 */
	private volatile Playlist.PlaylistReader reader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * This flag is set only by a cancel intent and is never reset, so after a cancel the expand
	 * path on this instance reports cancellation.
	 */
	private volatile boolean cancelled;

	public Audio500817_PlaylistManager() {
		super("Audio500817_PlaylistManager");
	}

	/**
	 * A maximum age of 0 turns off the age check in loadPlaylist, so any saved playlist is
	 * accepted.
	 */
	static Intent createLoadIntent( Context context, String filename ) {
		Intent intent = new Intent( ACTION_LOAD, null, context, Audio500817_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
  	this.broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel reaches work that is
	 * already running. The cancel intent is still queued by super and later reaches
	 * onHandleIntent, where no branch matches it.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
    // On a cancel action, flag cancellation and stop the service.
		if ( intent != null ) {
			String action = intent.getAction();
			if ( Audio500817_PlaylistManager.ACTION_CANCEL.equals( action ) ) {
      // Indicate to all blocking code that PlaylistManager should be cancelled...
				this.cancelled = true;
				if ( this.reader != null ) {
					this.reader.state = Playlist.PlaylistReader.State.CANCELLED;
				}
				if ( this.expander != null ) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( Audio500817_PlaylistManager.ACTION_LOAD.equals( action ) ) {
				this.setStatus( PlaylistStatus.LOADING );
				String filename = intent.getStringExtra( Audio500817_PlaylistManager.EXTRA_FILENAME );
				long maxAge = intent.getLongExtra( Audio500817_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY );
				// A null or empty filename is rejected with ERROR_LOADING before any reader is
				// created.
				if ( filename == null || "".equals( filename ) ) {
					this.setStatus( PlaylistStatus.ERROR_LOADING );
					this.sendError( filename, null );
				} else {
					Playlist pl = this.loadPlaylist( filename, maxAge );
					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is discarded and never stored.
					if ( this.cancelled || ( this.reader != null && this.reader.isCancelled() ) || ( this.expander != null && this.expander.isCancelled() ) ) {
						this.setStatus( PlaylistStatus.CANCELLED_LOADING );
						this.sendError( filename, null );
					} else if ( pl == null ) {
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction( BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED" );
						playlistNotLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
						playlistNotLoadedIntent.putExtra( EXTRA_STATUS, this.status.name() );
						playlistNotLoadedIntent.putExtra( EXTRA_FILENAME, filename );
						this.broadcastManager.sendBroadcast( playlistNotLoadedIntent );
					} else {
						final Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction( BROADCAST_PREFIX + "PLAYLIST_LOADED" );
						playlistLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// The playlist is stored before the broadcast, so receivers can call
						// getCurrentPlaylist straight away.
						Audio500817_PlaylistManager.loadedPlaylist = pl;
						playlistLoadedIntent.putExtra( EXTRA_FILENAME, filename );
						playlistLoadedIntent.putExtra( EXTRA_PLAYLIST_ID, pl.id );
						this.broadcastManager.sendBroadcast( playlistLoadedIntent );
					}
				}
				return;
			} else if ( Audio500817_PlaylistManager.ACTION_EXPAND.equals( action ) ) {
				this.setStatus( PlaylistStatus.EXPANDING );
				String filename;
				Playlist playlist = null;
				// Expanding works on the playlist left by an earlier load or expand; without one
				// it fails at once.
				Playlist currentPlaylist = Audio500817_PlaylistManager.loadedPlaylist;
				if ( currentPlaylist == null ) {
					this.setStatus( PlaylistStatus.ERROR_EXPANDING );
					this.sendError( null, null );
					return;
				}
				String playlistId = currentPlaylist.id;
				// All four resource ids must be supplied, because 0 is not a valid resource id for
				// getStringArray.
				int filesResId = intent.getIntExtra( Audio500817_PlaylistManager.EXTRA_FILES_RES_ID, 0 );
				int titlesResId = intent.getIntExtra( Audio500817_PlaylistManager.EXTRA_TITLES_RES_ID, 0 );
				int descriptionsResId = intent.getIntExtra( Audio500817_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0 );
				int trackTypesResId = intent.getIntExtra( Audio500817_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0 );
				filename = intent.getStringExtra( Audio500817_PlaylistManager.EXTRA_FILENAME );
				// A null filename passes this check; savePlaylist later rejects it with
				// ERROR_SAVING.
				boolean saveAfterExpanding = ( !"".equals( filename ) && intent.getBooleanExtra( Audio500817_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false ) );
				if ( this.cancelled ) {
					this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					this.sendError( null, currentPlaylist.id );
					return;
				} else {
					Resources res = this.getResources();
					if ( res != null ) {
						// The expander is assigned to the field before the long work starts, so
						// onStartCommand can cancel it.
						this.expander = new Playlist.PlaylistExpander( currentPlaylist.id, currentPlaylist.title );
						String[] files = res.getStringArray( filesResId );
						String[] titles = res.getStringArray( titlesResId );
						String[] descriptions = res.getStringArray( descriptionsResId );
						String[] trackTypes = res.getStringArray( trackTypesResId );
						this.expander.title = currentPlaylist.title;
						this.expander.author = currentPlaylist.author;
						this.expander.description = currentPlaylist.description;
						this.expander.version = currentPlaylist.version;
						this.expander.context = this;
						playlist = this.expander.addTracks( files, titles, descriptions, trackTypes ).build();
					}
				}
				// A cancelled expansion reports CANCELLED_EXPANDING even when build returned a
				// playlist, and that playlist is dropped.
				if ( this.expander != null && this.expander.isCancelled() ) {
					this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					this.sendError( null, playlistId );
					return;
				}
				if ( playlist == null ) {
					this.setStatus( PlaylistStatus.ERROR_EXPANDING );
					this.sendError( null, playlistId );
				} else {
					this.setStatus( PlaylistStatus.EXPANDED );
					// AudioService is told before the broadcast is sent and before the static
					// playlist is replaced.
					AudioService.onPlaylistExpanded( playlist );
					Intent playlistExpandedIntent = new Intent();
					playlistExpandedIntent.setAction( BROADCAST_PREFIX + "PLAYLIST_EXPANDED" );
					playlistExpandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
					Audio500817_PlaylistManager.loadedPlaylist = playlist;
					playlistExpandedIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
					this.broadcastManager.sendBroadcast( playlistExpandedIntent );
					// The save runs on the same worker thread after the broadcast, so the status
					// moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if ( saveAfterExpanding ) {
						this.savePlaylist( playlist, filename );
					}
				}
				return;
			} else if ( Audio500817_PlaylistManager.ACTION_SAVE.equals( action ) ) {
				this.setStatus( PlaylistStatus.SAVING );
				// SAVE writes whatever playlist is current; a null playlist ends in ERROR_SAVING.
				this.savePlaylist( Audio500817_PlaylistManager.loadedPlaylist, intent.getStringExtra( Audio500817_PlaylistManager.EXTRA_FILENAME ) );
			}
		}
	}

	/**
	 * Returns a playlist only when the read succeeds and the saved copy is fresh, and otherwise
	 * returns null with the status set. The age is measured from the time captured before reading.
	 * With the one-day default, a playlist saved two days ago has an age of 172800000, which
	 * exceeds 86400000, so it is STALE. A timestamp in the future gives a negative age and is also
	 * STALE.
	 */
	private Playlist loadPlaylist( final String filename, final long maxAge ) {
		Playlist playlist = null;
		this.reader = new Playlist.PlaylistReader();
		try {
			long now = System.currentTimeMillis();
			this.reader.load( this, filename );
			if ( !this.reader.isCancelled() && !this.reader.hasFailed() ) {
				long age = now - this.reader.timestamp;
				if ( maxAge <= 0 || ( age >= 0 && age <= maxAge ) ) {
					playlist = this.reader.getPlaylist( this );
					this.setStatus( PlaylistStatus.FRESH );
					AudioService.onPlaylistLoaded( playlist );
				} else {
					this.setStatus( PlaylistStatus.STALE );
				}
			}
		} catch ( FileNotFoundException fnfe ) {
			this.setStatus( PlaylistStatus.NOT_FOUND );
		} catch ( IOException ioe ) {
			ioe.printStackTrace();
			this.setStatus( PlaylistStatus.ERROR_LOADING );
		}
		return playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename. Otherwise it wraps the playlist in a
	 * new reader held in the field, so a cancel or onDestroy can reach the write.
	 */
	private void savePlaylist( Playlist playlist, String filename ) {
		if ( playlist == null || filename == null || "".equals( filename ) ) {
			this.setStatus( PlaylistStatus.ERROR_SAVING );
			this.sendError( filename, null );
		} else {
			this.setStatus( PlaylistStatus.SAVING );
			this.reader = new Playlist.PlaylistReader( playlist );
			try {
				this.reader.save( this, filename );
				this.setStatus( PlaylistStatus.SAVED );
				final Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction( BROADCAST_PREFIX + "PLAYLIST_SAVED" );
				playlistSavedIntent.addCategory( Intent.CATEGORY_DEFAULT );
				playlistSavedIntent.putExtra( EXTRA_FILENAME, filename );
				this.broadcastManager.sendBroadcast( playlistSavedIntent );
			} catch ( IOException ioe ) {
				ioe.printStackTrace();
				this.setStatus( PlaylistStatus.ERROR_SAVING );
				this.sendError( filename, null );
			}
		}
	}

	@Override
	public void onDestroy() {
    // Cancel any unfinished read, write or expansion...
		if ( this.status != PlaylistStatus.SAVING && this.reader != null && ( this.reader.isReading() || this.reader.isWriting() ) ) {
			this.reader.state = Playlist.PlaylistReader.State.CANCELLED;
		}
		if ( this.expander != null && ( this.expander.isPending() || this.expander.isRunning() ) ) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The status name is taken from the current field, so callers set the status before sending.
	 */
	private void sendError( String filename, String playlistId ) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction( BROADCAST_PREFIX + "ERROR" );
		errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
		errorIntent.putExtra( EXTRA_STATUS, this.status.name() );
		if ( filename != null ) {
			errorIntent.putExtra( EXTRA_FILENAME, filename );
		}
		if ( playlistId != null ) {
			errorIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		this.broadcastManager.sendBroadcast( errorIntent );
	}

	/**
	 * commit writes synchronously, so getStatus called from another component right after sees the
	 * new value.
	 */
	private void setStatus( PlaylistStatus status ) {
		this.status = status;
		final SharedPreferences sharedPref = this.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		if ( sharedPref != null ) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if ( editor != null ) {
				editor.putString( PREF_STATUS, status.name() );
				editor.commit();
			}
		}
	}

	public static String getPrefix() {
		return PREFIX;
	}

	/* Returns loaded or expanded Playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return Audio500817_PlaylistManager.loadedPlaylist;
	}

	static void setCurrentPlaylist( Playlist playlist ) {
		Audio500817_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored; otherwise it returns the last value
	 * written by setStatus, which may be left over from an earlier service instance.
	 */
	static PlaylistStatus getStatus( ContextWrapper c ) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		// Status is read from shared preferences.
		final SharedPreferences sharedPref = c.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		if ( sharedPref != null && sharedPref.contains( PREF_STATUS ) ) {
			playlistStatus = PlaylistStatus.valueOf( sharedPref.getString( PREF_STATUS, PlaylistStatus.UNKNOWN.name() ) );
		}
		return playlistStatus;
	}

	static boolean isLoadingOrExpanding( ContextWrapper c ) {
		PlaylistStatus status = getStatus( c );
		return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
	}

	static boolean isExpanding( ContextWrapper c ) {
		return getStatus( c ) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper c ) {
		PlaylistStatus status = getStatus( c );
		return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
	}
}
