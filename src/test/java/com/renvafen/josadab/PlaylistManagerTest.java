/*
 * Exercises two playlist-manager IntentServices, both through the Audio500819 screen's lifecycle
 * and by handing them single intents. Screen tests build the activity, then step delivers the
 * started manager intents one at a time so state can be checked between LOAD, EXPAND and SAVE.
 * Direct tests use run, which handles one intent on a fresh service instance and returns the
 * newest broadcast. One local receiver gathers both managers' broadcasts into broadcasts. Outcomes
 * are read from the STATUS extra, the action suffix, the status kept in shared preferences and the
 * JSON file in app storage.
 */
package com.renvafen.josadab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra-key prefix shared by both managers' intents and broadcasts.
	 */
	private static final String EXTRA = "com.renvafen.josadab.PlaylistManager.extra.";
	/**
	 * The playlist file the Audio500819 screen loads and saves in app storage.
	 */
	private static final String FILE = "Audio500819_playlist.json";
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private Application app;
	private Host host;

	@Before
	public void listen() {
		app = RuntimeEnvironment.getApplication();
		host = new Host(app);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		};
		IntentFilter filter = new IntentFilter();
		// Both managers' actions are registered, so one list serves the direct tests of either.
		for (String screen : new String[] { "Audio500819", "Audio500817" }) {
			for (String event : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" }) {
				filter.addAction("com.renvafen.josadab." + screen + ".PlaylistManager.broadcast." + event);
			}
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	/**
	 * Delivers the started services up to the first whose action ends so.
	 */
	private void step(String actionEnd) {
		// Delivers queued started services in order, including ones that don't match, and stops
		// just after the first whose action ends with actionEnd. An empty queue before a match
		// fails the test.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			host.deliver(intent);
			shadowOf(Looper.getMainLooper()).idle();
			// Some started intents carry no action, so null is checked before matching.
			if (intent.getAction() != null && intent.getAction().endsWith(actionEnd)) {
				return;
			}
		}
		throw new AssertionError("not started: " + actionEnd);
	}

	/**
	 * Idles first so pending broadcasts are gathered; assumes at least one has arrived.
	 */
	private Intent last() {
		shadowOf(Looper.getMainLooper()).idle();
		return broadcasts.get(broadcasts.size() - 1);
	}

	private boolean sent(String actionEnd) {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent : broadcasts) {
			if (intent.getAction().endsWith(actionEnd)) {
				return true;
			}
		}
		return false;
	}

	private static int rows(Audio500819 activity) {
		return ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
	}

	/**
	 * Replaces only the timestamp field of the saved JSON, so a test can age or date ahead the
	 * saved playlist without touching its tracks.
	 */
	private void setSavedTimestamp(long timestamp) throws Exception {
		File file = app.getFileStreamPath(FILE);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).put("timestamp", timestamp);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void firstOpenExpandsTheArraysShowsTheListAndSavesIt() {
		Audio500819 activity = Robolectric.buildActivity(Audio500819.class).setup().get();
		step("LOAD");
		// With no saved file the first load reports NOT_FOUND.
		assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));
		Menu menu = shadowOf(activity).getOptionsMenu();
		// The refresh item's action view stays expanded while the playlist is being built and
		// collapses once EXPAND is handled.
		assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
		step("EXPAND");
		assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
		assertEquals(5, rows(activity));
		// After just the EXPAND intent is delivered, the status already reads SAVED and the file
		// exists.
		assertEquals(PlaylistStatus.SAVED, Audio500819_PlaylistManager.readStatus(activity));
		assertTrue(app.getFileStreamPath(FILE).exists());
	}

	@Test
	public void aSavedPlaylistIsShownWithinADayAndExpandedAgainWhenOlder() throws Exception {
		Robolectric.buildActivity(Audio500819.class).setup();
		// The first screen's settle writes the playlist file the second screen then loads.
		host.settle();
		Audio500819 fresh = Robolectric.buildActivity(Audio500819.class).setup().get();
		step("LOAD");
		assertTrue(last().getAction().endsWith("PLAYLIST_LOADED"));
		assertEquals(PlaylistStatus.FRESH, Audio500819_PlaylistManager.readStatus(fresh));
		assertEquals(5, rows(fresh));
		host.settle();

		// 90000000 ms is 25 hours, older than the 86400000 ms day, so the next open reports STALE
		// and expands again.
		setSavedTimestamp(System.currentTimeMillis() - 90000000L);
		Robolectric.buildActivity(Audio500819.class).setup();
		step("LOAD");
		assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));
		step("EXPAND");
		assertTrue(sent("PLAYLIST_EXPANDED"));
	}

	@Test
	public void theRefreshItemExpandsAgain() {
		Audio500819 activity = Robolectric.buildActivity(Audio500819.class).setup().get();
		host.settle();
		broadcasts.clear();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
		step("EXPAND");
		assertTrue(sent("PLAYLIST_EXPANDED"));
		assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
	}

	@Test
	public void stopSavesAndRestartExpandsOrLoadsByStatus() {
		ActivityController<Audio500819> controller = Robolectric.buildActivity(Audio500819.class).setup();
		host.settle();
		// Stopping the screen queues a SAVE.
		controller.pause().stop();
		step("SAVE");
		assertEquals(PlaylistStatus.SAVED, Audio500819_PlaylistManager.readStatus(controller.get()));
		controller.restart();
		step("LOAD");
		controller.stop();
		// Writing EXPANDED into the manager's preferences makes the next restart expand instead of
		// load.
		app.getSharedPreferences("com.renvafen.josadab.Audio500819.PlaylistManager", 0).edit().putString("STATUS", "EXPANDED").commit();
		controller.restart();
		step("EXPAND");
	}

	/**
	 * Runs one intent on a fresh manager, as its worker thread does; cancelled first if asked.
	 */
	private Intent run(Class<? extends IntentService> manager, String action, boolean cancelFirst, String filename, long maxAge) {
		// Builds the action prefix from the class name, so Audio500817_PlaylistManager gives
		// "com.renvafen.josadab.Audio500817.PlaylistManager.action.".
		String prefix = "com.renvafen.josadab." + manager.getSimpleName().replace("_PlaylistManager", "") + ".PlaylistManager.action.";
		Intent intent = new Intent(prefix + action, null, app, manager).putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		// Only EXPAND needs the four array resource ids; without them expanding throws, as
		// expandingWithoutTheArraysFails shows.
		if (action.equals("EXPAND")) {
			boolean own = manager == Audio500817_PlaylistManager.class;
			intent.putExtra(EXTRA + "FILES_RES_ID", own ? R.array.Audio500817_track_files : R.array.Audio500819_track_files)
					.putExtra(EXTRA + "TITLES_RES_ID", own ? R.array.Audio500817_track_titles : R.array.Audio500819_track_titles)
					.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", own ? R.array.Audio500817_track_descriptions : R.array.Audio500819_track_descriptions)
					.putExtra(EXTRA + "TRACK_TYPES_RES_ID", own ? R.array.Audio500817_track_types : R.array.Audio500819_track_types);
		}
		org.robolectric.android.controller.IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager, intent).create();
		if (cancelFirst) {
			// The CANCEL reaches the service before handleIntent, so the handled intent already
			// sees the cancel.
			controller.get().onStartCommand(new Intent(prefix + "CANCEL"), 0, 1);
		}
		// Runs the intent synchronously on the test thread, so its broadcast is ready for last.
		controller.handleIntent();
		return last();
	}

	/**
	 * Builds a playlist from the application's resources under the given storage key.
	 */
	private static Playlist template(String key) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
		expander.storageKey = key;
		return expander.build();
	}

	@Test
	public void eachManagerReportsItsOutcomesAndKeepsItsStatus() throws Exception {
		for (Class<? extends IntentService> manager : List.of(Audio500819_PlaylistManager.class, Audio500817_PlaylistManager.class)) {
			String prefs = "com.renvafen.josadab." + manager.getSimpleName().replace("_PlaylistManager", "") + ".PlaylistManager";
			String file = manager.getSimpleName() + ".json";
			app.deleteFile(file);
			// An empty filename cannot be read and gives ERROR_LOADING.
			assertEquals("ERROR_LOADING", run(manager, "LOAD", false, "", 0).getStringExtra(EXTRA + "STATUS"));
			Intent notFound = run(manager, "LOAD", false, file, 0);
			assertTrue(notFound.getAction().endsWith("PLAYLIST_NOT_LOADED"));
			assertEquals("NOT_FOUND", notFound.getStringExtra(EXTRA + "STATUS"));
			assertEquals(file, notFound.getStringExtra(EXTRA + "FILENAME"));

			// With no current playlist, both EXPAND and SAVE report errors.
			setCurrent(manager, null);
			assertEquals("ERROR_EXPANDING", run(manager, "EXPAND", false, file, 0).getStringExtra(EXTRA + "STATUS"));
			assertEquals("ERROR_SAVING", run(manager, "SAVE", false, file, 0).getStringExtra(EXTRA + "STATUS"));
			setCurrent(manager, template("Audio500819/key"));
			// The cancelled expand still names the current playlist's id.
			Intent cancelled = run(manager, "EXPAND", true, file, 0);
			assertEquals("CANCELLED_EXPANDING", cancelled.getStringExtra(EXTRA + "STATUS"));
			assertEquals("Audio500819/key", cancelled.getStringExtra(EXTRA + "PLAYLIST_ID"));
			assertTrue(run(manager, "EXPAND", false, file, 0).getAction().endsWith("PLAYLIST_EXPANDED"));
			assertEquals("EXPANDED", app.getSharedPreferences(prefs, 0).getString("STATUS", ""));
			assertTrue(run(manager, "SAVE", false, file, 0).getAction().endsWith("PLAYLIST_SAVED"));

			// A day's max age accepts the file just saved.
			assertTrue(run(manager, "LOAD", false, file, 86400000L).getAction().endsWith("PLAYLIST_LOADED"));
			assertEquals("CANCELLED_LOADING", run(manager, "LOAD", true, file, 0).getStringExtra(EXTRA + "STATUS"));
			// Overwrites the file with text that is not JSON, so the next load fails with
			// ERROR_LOADING.
			try (FileOutputStream out = app.openFileOutput(file, 0)) {
				out.write("not json".getBytes(StandardCharsets.UTF_8));
			}
			assertEquals("ERROR_LOADING", run(manager, "LOAD", false, file, 0).getStringExtra(EXTRA + "STATUS"));
		}
		// Each manager keeps its own status: Audio500817's last outcome was the failed load.
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio500817_PlaylistManager.getStatus(app));
		assertTrue(Audio500819_PlaylistManager.isLoadingOrExpanding(app) == false);
	}

	@Test
	public void aPlayWaitingForItsPlaylistStartsOnTheExpandedTracks() {
		AudioService service = host.service(AudioService.class);
		for (Class<? extends IntentService> manager : List.of(Audio500819_PlaylistManager.class, Audio500817_PlaylistManager.class)) {
			String screen = manager.getSimpleName().replace("_PlaylistManager", "");
			PendingIntent load = PendingIntent.getService(app, 0, new Intent(app, manager), PendingIntent.FLAG_IMMUTABLE);
			// The play waits on a playlist id that is not loaded yet, with a PendingIntent to
			// start the manager.
			service.onStartCommand(new Intent(service.playAction()).putExtra("com.renvafen.josadab.extra.TRACK_INDEX", 0)
					.putExtra("com.renvafen.josadab.extra.PLAYLIST_ID", screen + "/key").putExtra("com.renvafen.josadab.extra.PLAYLIST_LOAD_INTENT", load), 0, 1);
			setCurrent(manager, template(screen + "/key"));
			// Expanding that playlist makes the waiting play start, so the service's title becomes
			// the first track title from the matching array.
			run(manager, "EXPAND", false, manager.getSimpleName() + ".json", 0);
			assertEquals(app.getResources().getStringArray(manager == Audio500819_PlaylistManager.class ? R.array.Audio500819_track_titles : R.array.Audio500817_track_titles)[0], service.getTrackTitle());
		}
	}

	private static void setCurrent(Class<?> manager, Playlist playlist) {
		if (manager == Audio500817_PlaylistManager.class) {
			Audio500817_PlaylistManager.setCurrentPlaylist(playlist);
		} else {
			Audio500819_PlaylistManager.setCurrentPlaylist(playlist);
		}
	}

	@Test(expected = Resources.NotFoundException.class)
	public void expandingWithoutTheArraysFails() {
		Audio500819_PlaylistManager.setCurrentPlaylist(template("Audio500819/key"));
		Intent intent = new Intent("com.renvafen.josadab.Audio500819.PlaylistManager.action.EXPAND", null, app, Audio500819_PlaylistManager.class);
		Robolectric.buildIntentService(Audio500819_PlaylistManager.class, intent).create().handleIntent();
	}

	@Test
	public void whatSaveWritesLoadReadsBack() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio500819/round", "Round");
		expander.author = "An Author";
		expander.description = "About it";
		expander.version = "7";
		expander.date = 1234L;
		// The two tracks mix a file name and a URL, and their type strings are lowercase.
		Playlist saved = expander.addTracks(new String[] { "a.wav", "http://localhost:1/b" }, new String[] { "A", "B" }, new String[] { "da", "db" }, new String[] { "audio", "live" }).build();
		saved.setCurrentIndex(1);
		Audio500819_PlaylistManager.setCurrentPlaylist(saved);
		run(Audio500819_PlaylistManager.class, "SAVE", false, "round.json", 0);
		Audio500819_PlaylistManager.setCurrentPlaylist(null);
		run(Audio500819_PlaylistManager.class, "LOAD", false, "round.json", 0);
		Playlist loaded = Audio500819_PlaylistManager.getCurrentPlaylist();
		assertNotNull(loaded);
		// SAVE then LOAD must rebuild an equal playlist. Between them the current playlist is
		// cleared, so the loaded one comes only from the file.
		assertTrue(loaded.isEqualTo(saved));
		assertEquals("Round|An Author|About it|7|1234|Audio500819|1", loaded.title + "|" + loaded.author + "|" + loaded.description + "|" + loaded.version + "|" + loaded.date + "|" + loaded.folder + "|" + loaded.getCurrentIndex());
		// The type string "live" comes back as LIVE.
		assertEquals("B|db|LIVE", loaded.getItem(1).title + "|" + loaded.getItem(1).description + "|" + loaded.getItem(1).type);
	}

	@Test
	public void maxAgeZeroTakesAnyAgeAndAFutureTimestampIsStale() throws Exception {
		Audio500819_PlaylistManager.setCurrentPlaylist(template("Audio500819/key"));
		run(Audio500819_PlaylistManager.class, "SAVE", false, FILE, 0);
		// One hour ahead of now, a future timestamp counts as STALE under a day's max age.
		setSavedTimestamp(System.currentTimeMillis() + 3600000L);
		assertEquals("STALE", run(Audio500819_PlaylistManager.class, "LOAD", false, FILE, 86400000L).getStringExtra(EXTRA + "STATUS"));
		// A max age of 0 accepts the same file, and later even a timestamp of 1.
		assertTrue(run(Audio500819_PlaylistManager.class, "LOAD", false, FILE, 0).getAction().endsWith("PLAYLIST_LOADED"));
		setSavedTimestamp(1L);
		assertTrue(run(Audio500819_PlaylistManager.class, "LOAD", false, FILE, 0).getAction().endsWith("PLAYLIST_LOADED"));
	}
}
