/*
 * Drives the audio cache service and its file downloader under Robolectric against a loopback HTTP
 * server that answers chosen paths with zero-filled bodies of a fixed length and content type,
 * some sent slowly. Tests start downloads through the service's methods or through started
 * intents. Host delivers the started services and runs the main looper. The tests then check the
 * ordered broadcast names, the files on disk, the item statuses and the map files written to app
 * storage. One local receiver fills events, which seen and last read and some tests clear so later
 * checks see only what follows. Tests that must act mid-download build a FileDownloader themselves
 * and poll, since settle would run it to the end.
 */
package com.renvafen.josadab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * Shared prefix of every extra key the cache service and the downloader read or send.
	 */
	private static final String EXTRA = "com.renvafen.josadab.extra.";
	/**
	 * Filled on the main looper by the local receiver, in arrival order; broadcasts reach it only
	 * after the looper is idled, as seen and settle do.
	 */
	private final List<Intent> events = new ArrayList<Intent>();
	private Application app;
	private Host host;
	private AudioCacheService cache;
	private HttpServer server;
	private String base;

	@Before
	public void start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		host = new Host(app);
		// Host already built this instance to answer binds, so calls made here and through a bound
		// screen reach the same service.
		cache = host.service(AudioCacheService.class);
		// Port 0 lets the system pick a free port, read back into base once the server runs.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Requests are served on separate threads, so a slow body still being written does not
		// hold up the next request.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		// 3000 bytes go out as three 1000-byte writes.
		serve("/song.mp3", "audio/mpeg", 3000, 0);
		// 5 * 1024 * 1024 = 5242880 bytes, big enough that the downloader reports progress several
		// times.
		serve("/big.mp3", "audio/mpeg", 5 * 1024 * 1024, 0);
		// 20000 bytes in 20 chunks with a 50 ms pause after each, about one second in all, which
		// leaves time to cancel mid-transfer.
		serve("/slow.mp3", "audio/mpeg", 20000, 50);
		// Served with a non-audio type so the downloader refuses it.
		serve("/page.html", "text/html", 100, 0);
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
		IntentFilter filter = new IntentFilter();
		// Each event name is registered under both sources, so seen can split the one list by the
		// AudioCache or FileDownloader segment of the action.
		for (String event : new String[] { "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED" }) {
			filter.addAction("com.renvafen.josadab.AudioCache.broadcast." + event);
			filter.addAction("com.renvafen.josadab.FileDownloader.broadcast." + event);
		}
		// An intent that carries CATEGORY_DEFAULT only matches a filter that lists it, as the
		// hand-sent DOWNLOADED broadcast in the map test does.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				events.add(intent);
			}
		}, filter);
	}

	@After
	public void stop() {
		// A delay of 0 closes the server at once, without waiting for exchanges still being
		// written.
		server.stop(0);
	}

	/**
	 * Bytes of a content type, in chunks of 1000 with a pause after each when asked.
	 */
	private void serve(String path, String type, int length, long pauseMillis) {
		// The declared length becomes the Content-Length. The loop writes min(1000, remaining)
		// each pass, so 100 bytes go in one write and 20000 in twenty. A client that disconnects
		// ends the write with an exception, which is swallowed.
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, length);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int sent = 0; sent < length; sent += 1000) {
					out.write(new byte[Math.min(1000, length - sent)]);
					if (pauseMillis > 0) {
						// Flushing before the pause makes each chunk reach the client as it is
						// written, so the downloader sees a transfer in progress.
						out.flush();
						Thread.sleep(pauseMillis);
					}
				}
			} catch (Exception e) {
				// the client went away
			}
		});
	}

	/**
	 * Idles the main looper first so pending broadcasts land in events. Then keeps the text after
	 * the last dot of each matching action, so an action ending in ".AudioCache.broadcast.SAVED"
	 * gives "SAVED".
	 */
	private List<String> seen(String source) {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> names = new ArrayList<String>();
		for (Intent event : events) {
			if (event.getAction().contains("." + source + ".")) {
				names.add(event.getAction().substring(event.getAction().lastIndexOf('.') + 1));
			}
		}
		return names;
	}

	/**
	 * Scans newest first and returns null when no action matches. It does not idle the looper, so
	 * callers settle beforehand.
	 */
	private Intent last(String action) {
		for (int i = events.size() - 1; i >= 0; i--) {
			if (events.get(i).getAction().endsWith(action)) {
				return events.get(i);
			}
		}
		return null;
	}

	/**
	 * The autoplay extras go in only with a PendingIntent. settle then delivers this start and any
	 * downloader start it causes, until the app is quiet.
	 */
	private void download(String url, PendingIntent autoplay) {
		Intent intent = new Intent("com.renvafen.josadab.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url);
		if (autoplay != null) {
			intent.putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
		}
		app.startService(intent);
		host.settle();
	}

	@Test
	public void downloadingAUrlCachesItsFileSavesTheMapAndAutoplays() throws Exception {
		List<Intent> played = new ArrayList<Intent>();
		// A real app receiver is needed because the autoplay PendingIntent is an ordinary
		// broadcast, not a local one.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				played.add(intent);
			}
		}, new IntentFilter("com.renvafen.josadab.test.PLAY"), Context.RECEIVER_NOT_EXPORTED);
		String url = base + "/song.mp3";
		// Settling lets the map file switch finish, and clearing events leaves only the download's
		// own broadcasts.
		cache.changeFile("first.dat");
		host.settle();
		events.clear();
		cache.startDownload(url, false, true, PendingIntent.getBroadcast(app, 1, new Intent("com.renvafen.josadab.test.PLAY").setPackage(app.getPackageName()), PendingIntent.FLAG_IMMUTABLE));
		// The foreground notification is already posted when startDownload returns, before any
		// downloader has run.
		assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
		assertEquals(cache.getString(R.string.status_downloading), shadowOf(cache).getLastForegroundNotification().extras.getString("android.title"));
		host.settle();
		assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "SAVED"), seen("AudioCache"));
		// A 3000-byte body produces exactly one PROGRESS broadcast.
		assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), seen("FileDownloader"));
		File file = new File(cache.getFilePath(url));
		// The cached file sits in the cache directory under the name the map derives from the URL.
		assertEquals(new File(CachePreferences.getCacheDirectory(), cache.audioCacheMap.createFileName(url)), file);
		assertEquals(3000, file.length());
		assertTrue(cache.isCached(url));
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(url).status);
		assertEquals(1, played.size());
		assertTrue(shadowOf(cache).isForegroundStopped());
		// Read back from disk, so this checks the saved file and not the map in memory.
		assertTrue(AudioCacheMap.read(app.getFileStreamPath("first.dat")).isCached(url));
	}

	@Test
	public void aUrlAlreadyCachedIsNotDownloadedAgain() {
		String url = base + "/song.mp3";
		download(url, null);
		events.clear();
		download(url, null);
		// The second request for a cached URL gives only ALREADY_IN_CACHE and starts no
		// downloader, yet the foreground state still ends.
		assertEquals(List.of("ALREADY_IN_CACHE"), seen("AudioCache"));
		assertEquals(List.of(), seen("FileDownloader"));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void aDownloadMadeBeforeTheFirstMapFileIsKeptInIt() {
		String url = base + "/song.mp3";
		download(url, null);
		// Here no map file was chosen before the download; the item must survive being moved into
		// late.dat.
		cache.changeFile("late.dat");
		host.settle();
		assertTrue(cache.isCached(url));
	}

	@Test
	public void cancellingARunningDownloadLeavesNoFile() throws Exception {
		String url = base + "/slow.mp3";
		cache.startDownload(url, false, false, null);
		// The queued start intent is taken here instead of by settle, so the test keeps hold of
		// the downloader that runs it.
		Intent request = shadowOf(app).getNextStartedService();
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create();
		// Called directly, so the download runs on the service's own worker thread and this thread
		// must poll for its state.
		downloader.get().onStartCommand(request, 0, 1);
		// Idling the main looper lets the status broadcasts reach the cache service, which moves
		// the item to DOWNLOADING.
		while (cache.getCacheItem(url).status != CacheItem.Status.DOWNLOADING) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		cache.cancelDownload(url);
		Intent cancel = shadowOf(app).getNextStartedService();
		downloader.get().onStartCommand(cancel, 0, 2);
		downloader.destroy();
		// lastIndexOf differs from indexOf only once at least two CANCELLED broadcasts have
		// arrived. The assertion fails the test if that takes longer than 20 seconds.
		for (long end = System.currentTimeMillis() + 20000; seen("FileDownloader").lastIndexOf("CANCELLED") == seen("FileDownloader").indexOf("CANCELLED"); Thread.sleep(50)) {
			assertTrue(System.currentTimeMillis() < end);
		}
		assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(url).status);
		assertFalse(seen("FileDownloader").contains("DOWNLOADED"));
		assertFalse(new File(cache.getFilePath(url)).exists());
		// Neither the finished file nor its ".part" companion may remain.
		assertFalse(new File(cache.getFilePath(url) + ".part").exists());
	}

	@Test
	public void cancellingOneDownloadLetsTheQueuedOnesFinish() throws Exception {
		File dir = Files.createTempDirectory("queue").toFile();
		Intent slow = new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", base + "/slow.mp3").putExtra(EXTRA + "TO_PATH", dir.getPath());
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, slow).create();
		downloader.get().onStartCommand(slow, 0, 1);
		// The copy keeps TO_PATH and swaps the URL, so both downloads target the same directory
		// and the second waits behind the first.
		downloader.get().onStartCommand(new Intent(slow).putExtra(EXTRA + "FROM_URI", base + "/song.mp3"), 0, 2);
		while (!seen("FileDownloader").contains("DOWNLOADING")) {
			Thread.sleep(20);
		}
		// The cancel names only the slow URL, so the queued song download must still run.
		downloader.get().onStartCommand(new Intent("com.renvafen.josadab.FileDownloader.action.CANCEL").putExtra(EXTRA + "FROM_URI", base + "/slow.mp3"), 0, 3);
		for (long end = System.currentTimeMillis() + 20000; !seen("FileDownloader").contains("DOWNLOADED") && !seen("FileDownloader").contains("ERROR"); Thread.sleep(50)) {
			assertTrue(System.currentTimeMillis() < end);
		}
		// Gives trailing broadcasts time to arrive before the exact sequence is compared.
		Thread.sleep(300);
		// The sequence shows the slow download cancelled before the song started, and the
		// 3000-byte song again gives one PROGRESS.
		assertEquals(List.of("DOWNLOADING", "CANCELLED", "CANCELLED", "DOWNLOADING", "PROGRESS", "DOWNLOADED"), seen("FileDownloader"));
		// With a directory as TO_PATH, the file is named after the URL's last path segment.
		assertEquals(3000, new File(dir, "song.mp3").length());
		downloader.destroy();
	}

	@Test
	public void aServerErrorOrARefusedTypeEndsInError() {
		// No context serves /missing.mp3, so the server answers 404.
		download(base + "/missing.mp3", null);
		assertTrue(last("FileDownloader.broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").startsWith("HTTP 404"));
		assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(base + "/missing.mp3").status);
		download(base + "/page.html", null);
		assertEquals("Unacceptable content type text/html", last("FileDownloader.broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(base + "/page.html").status);
		assertFalse(cache.isCached(base + "/page.html"));
	}

	@Test
	public void deletingACachedFileRemovesIt() throws Exception {
		String url = base + "/song.mp3";
		download(url, null);
		File file = new File(cache.getFilePath(url));
		assertTrue(cache.deleteCached(url));
		// The sleep and the settle give the removal time to finish before the file and the map are
		// checked.
		Thread.sleep(300);
		host.settle();
		assertFalse(file.exists());
		assertFalse(cache.isCached(url));
		assertEquals(url, last("AudioCache.broadcast.DELETED").getStringExtra(EXTRA + "FROM_URI"));
	}

	@Test
	public void mapsAreSavedLoadedSwitchedMergedAndUpdated() throws Exception {
		String url = base + "/song.mp3";
		cache.changeFile("one.dat");
		host.settle();
		download(url, null);
		assertTrue(AudioCacheMap.read(app.getFileStreamPath("one.dat")).isCached(url));

		// Puts null for one.dat before asking for LOAD_CACHE; the LOADED broadcast must then name
		// one.dat and the URL must be cached again.
		AudioCacheService.putCacheMap("one.dat", null);
		app.startService(new Intent("com.renvafen.josadab.AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class));
		host.settle();
		assertEquals("one.dat", last("AudioCache.broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(cache.isCached(url));

		cache.changeFile("two.dat");
		host.settle();
		// After switching to an empty two.dat, the URL is no longer cached until one.dat is merged
		// in.
		assertFalse(cache.isCached(url));
		cache.mergeAndDelete("one.dat");
		host.settle();
		assertTrue(cache.isCached(url));
		// The merged file is deleted after the merge itself, hence the wait.
		Thread.sleep(300);
		assertFalse(app.getFileStreamPath("one.dat").exists());

		// A DOWNLOADED broadcast that names another map file must update that file on disk and
		// leave the current map untouched.
		Intent elsewhere = new Intent("com.renvafen.josadab.FileDownloader.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.dat").putExtra(EXTRA + "FROM_URI", base + "/big.mp3")
				.putExtra(EXTRA + "TO_PATH", new File(CachePreferences.getCacheDirectory(), "big.mp3").getPath());
		LocalBroadcastManager.getInstance(app).sendBroadcast(elsewhere);
		host.settle();
		AudioCacheMap other = AudioCacheMap.read(app.getFileStreamPath("other.dat"));
		assertTrue(other.isCached(base + "/big.mp3"));
		assertEquals(CacheItem.Status.DOWNLOADED, other.getStatus(base + "/big.mp3"));
		assertFalse(cache.isCached(base + "/big.mp3"));
	}

	@Test
	public void mergingAnOlderMapKeepsADownloadMadeSince() throws Exception {
		String url = base + "/song.mp3";
		// The older map records the URL as ERROR, a state from before the download below.
		AudioCacheMap older = new AudioCacheMap(null);
		older.setStatus(url, CacheItem.Status.ERROR);
		// Ensures the files directory exists before the map is written into it.
		app.getFilesDir();
		older.write(app.getFileStreamPath("audio_cache.dat"));
		cache.changeFile("Audio500819_cache.dat");
		host.settle();
		download(url, null);
		// Merging must not let the older ERROR replace the DOWNLOADED entry made since.
		cache.mergeAndDelete("audio_cache.dat");
		host.settle();
		assertTrue(cache.isCached(url));
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(url).status);
		assertTrue(new File(cache.getFilePath(url)).exists());
	}

	@Test
	public void theMapIsSavedWhenTheLastOfTwoDownloadsEnds() {
		cache.changeFile("two.dat");
		host.settle();
		// The same URL is asked for twice, then big.mp3, so two downloader starts are queued with
		// big second.
		cache.downloadFile(base + "/song.mp3");
		assertTrue(cache.startDownload(base + "/song.mp3", false, false, null));
		cache.downloadFile(base + "/big.mp3");
		Intent first = shadowOf(app).getNextStartedService();
		assertEquals(base + "/big.mp3", shadowOf(app).peekNextStartedService().getStringExtra(EXTRA + "FROM_URI"));
		// Only the first start is delivered, so the map must not be saved before the big download
		// also ends.
		host.deliver(first);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), seen("FileDownloader"));
		assertEquals(FileDownloader.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
		host.settle();
		// The 5 MiB body gives three PROGRESS broadcasts, one more than the 3000-byte song's
		// single one.
		assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED", "DOWNLOADING", "PROGRESS", "PROGRESS", "PROGRESS", "DOWNLOADED"), seen("FileDownloader"));
		assertTrue(app.getFileStreamPath("two.dat").exists());
	}

	@Test
	public void aCancelGoesOnlyToQueuedOrDownloadingItems() {
		download(base + "/song.mp3", null);
		cache.cancelDownload(base + "/song.mp3");
		// The URL is already downloaded, so the cancel starts no service.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void theScreensContextMenuDownloadsAndDeletesThroughTheBoundService() throws Exception {
		// A fixed port 8000 is needed because the screen's track URL points there; the finally
		// block frees it even when an assertion fails.
		HttpServer station = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8000), 0);
		station.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
			exchange.sendResponseHeaders(200, 500);
			exchange.getResponseBody().write(new byte[500]);
			exchange.close();
		});
		station.start();
		try {
			Audio500819 screen = Robolectric.buildActivity(Audio500819.class).setup().get();
			host.settle();
			// Menu item 4 selected in group 12 starts the download; the same item in group 19
			// deletes it.
			org.robolectric.fakes.RoboMenuItem download = new org.robolectric.fakes.RoboMenuItem(4);
			download.setGroupId(12);
			screen.onContextItemSelected(download);
			host.settle();
			assertTrue(cache.isCached("http://localhost:8000/"));
			assertTrue(AudioCacheMap.read(app.getFileStreamPath("Audio500819_cache.dat")).isCached("http://localhost:8000/"));
			org.robolectric.fakes.RoboMenuItem delete = new org.robolectric.fakes.RoboMenuItem(4);
			delete.setGroupId(19);
			screen.onContextItemSelected(delete);
			Thread.sleep(300);
			host.settle();
			assertFalse(cache.isCached("http://localhost:8000/"));
		} finally {
			station.stop(0);
		}
	}

	/**
	 * OVERWRITE is sent only when given, so null tests the downloader's default. Host delivers the
	 * IntentService synchronously, and the newest broadcast is returned.
	 */
	private Intent fetch(String url, String toPath, Boolean overwrite) {
		Intent intent = new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "TO_PATH", toPath);
		if (overwrite != null) {
			intent.putExtra(EXTRA + "OVERWRITE", overwrite.booleanValue());
		}
		host.deliver(intent);
		shadowOf(Looper.getMainLooper()).idle();
		return events.get(events.size() - 1);
	}

	@Test
	public void fileDownloaderOnItsOwn() throws Exception {
		File dir = Files.createTempDirectory("downloads").toFile();
		File existing = new File(dir, "kept.mp3");
		Files.write(existing.toPath(), new byte[] { 1, 2, 3 });
		// With overwrite false, an existing target is reported DOWNLOADED without a transfer and
		// keeps its 3 bytes.
		assertTrue(fetch(base + "/song.mp3", existing.getPath(), false).getAction().endsWith("DOWNLOADED"));
		assertEquals(3, existing.length());
		assertFalse(seen("FileDownloader").contains("DOWNLOADING"));
		// With no OVERWRITE extra the same target is replaced by the 3000-byte body.
		fetch(base + "/song.mp3", existing.getPath(), null);
		assertEquals(3000, existing.length());
		Intent named = fetch(base + "/song.mp3", dir.getPath(), null);
		assertEquals(new File(dir, "song.mp3").getAbsolutePath(), named.getStringExtra(EXTRA + "TO_PATH"));
		// A missing TO_PATH gives the invalid-parameters error.
		Intent invalid = fetch(base + "/song.mp3", null, null);
		assertEquals(app.getString(R.string.error_invalid_parameters), invalid.getStringExtra(EXTRA + "ERROR_MESSAGE"));

		Intent running = new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", base + "/song.mp3").putExtra(EXTRA + "TO_PATH", dir.getPath()).putExtra(EXTRA + "TIMESTAMP", 2000L);
		// handleIntent runs this download to its end synchronously, leaving the downloader holding
		// the request stamped 2000.
		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, running).create().handleIntent().get();
		events.clear();
		Intent cancel = new Intent("com.renvafen.josadab.FileDownloader.action.CANCEL").putExtra(EXTRA + "FROM_URI", base + "/song.mp3");
		// A cancel stamped 1000 is older than the running request's 2000 and is ignored; one
		// stamped 3000 is newer and cancels.
		downloader.onStartCommand(new Intent(cancel).putExtra(EXTRA + "TIMESTAMP", 1000L), 0, 2);
		assertFalse(seen("FileDownloader").contains("CANCELLED"));
		downloader.onStartCommand(new Intent(cancel).putExtra(EXTRA + "TIMESTAMP", 3000L), 0, 3);
		assertTrue(seen("FileDownloader").contains("CANCELLED"));
	}
}
