package com.renvafen.josadab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private Host host;
	private ActivityController<Audio500819> controller;
	private HttpServer station;

	@Before
	public void openScreen() {
		host = new Host(RuntimeEnvironment.getApplication());
		controller = Robolectric.buildActivity(Audio500819.class).setup();
		host.settle();
	}

	@After
	public void stopStation() {
		if (station != null) {
			station.stop(0);
		}
	}

	/**
	 * askInfo waits for the info to arrive; startAsking leaves the request in flight so a test can
	 * cancel the dialog or recreate the screen meanwhile.
	 */
	private void askInfo(int row) {
		startAsking(row);
		host.settle();
	}

	private void startAsking(int row) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(6);
		controller.get().onContextItemSelected(item);
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/**
	 * GONE and INVISIBLE both count as not shown.
	 */
	private static boolean shown(Dialog dialog, int id) {
		return dialog.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * A station on this machine's port 8000 that answers 7.html with the given reply.
	 */
	private void station(String reply, long delayMillis) throws Exception {
		// Backlog 0 lets the system choose the queue length.
		station = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8000), 0);
		station.createContext("/7.html", exchange -> {
			try {
				// The delay stands for a slow station; if the wait is interrupted, the handler
				// returns without answering.
				Thread.sleep(delayMillis);
			} catch (InterruptedException e) {
				return;
			}
			// The body is sent as ISO-8859-1 bytes and its exact length is declared in the
			// headers.
			byte[] body = reply.getBytes(StandardCharsets.ISO_8859_1);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		// A cached pool gives every request its own thread, so one delayed reply does not hold up
		// another.
		station.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		station.start();
	}

	@Test
	public void assetTrackShowsItsTagsAndHidesEmptyRows() throws Exception {
		AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio500819/track1.wav");
		// The shadow retriever keys metadata by descriptor, offset and length, so the screen only
		// sees these tags when it opens the same region of track1.wav; closing the asset
		// afterwards leaves the stored key in place.
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		asset.close();
		askInfo(0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Morning Tone", text(dialog, R.id.title_text));
		assertEquals("The Tones", text(dialog, R.id.artist_text));
		assertEquals("2001", text(dialog, R.id.year_text));
		// No album tag was added, so the album heading is hidden.
		assertFalse(shown(dialog, R.id.album_heading));
		assertFalse(shown(dialog, R.id.shoutcast_text));
		assertEquals("A short tone shipped with the app.", text(dialog, R.id.description_text));

		// Robolectric prepares a managed dialog only when it creates it, so the next one is new.
		controller.get().removeDialog(2);
		((PlaylistAdapter) ((android.support.v7.widget.RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter()).getItem(0).url = "gone.wav";
		// With row 0 pointing at a missing file, no tags are read and the artist row is hidden,
		// while title and description still show.
		askInfo(0);
		dialog = ShadowDialog.getLatestDialog();
		assertEquals("Morning Tone", text(dialog, R.id.title_text));
		assertFalse(shown(dialog, R.id.artist_text));
		assertEquals("A short tone shipped with the app.", text(dialog, R.id.description_text));
	}

	@Test
	public void urlTrackShowsItsTags() {
		// Metadata for row 4 is keyed by its URL string.
		ShadowMediaMetadataRetriever.addMetadata("http://localhost:8000/", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live Album");
		askInfo(4);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Station Tone", text(dialog, R.id.title_text));
		assertEquals("Live Album", text(dialog, R.id.album_text));
		assertFalse(shown(dialog, R.id.artist_text));
	}

	@Test
	public void liveStreamShowsTheStandInStationsStatus() throws Exception {
		Process standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/shoutcast/ShoutcastStandIn.java", "8000").inheritIO().start();
		try {
			for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(200)) {
				try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 8000)) {
					break;
				} catch (java.io.IOException notYet) {
					assertTrue(System.currentTimeMillis() < end);
				}
			}
			askInfo(1);
		} finally {
			standIn.destroy();
			standIn.waitFor();
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The title joins the station's title line and the stream's song with a blank line between
		// them.
		assertEquals("Live Radio\n\nStand-in Tone", text(dialog, R.id.title_text));
		String status = text(dialog, R.id.shoutcast_text);
		assertTrue(status, status.startsWith("Stream is online\nListeners: 0 (0 unique)\n"));
		assertTrue(status, status.endsWith("Max listeners: 32\nBitrate: 64 kbps"));
	}

	@Test
	public void aReplyThatIsNotA7HtmlLineIsKeptAndTheTitleShowsAlone() throws Exception {
		// A reply without the 7.html field line is kept as it came in lastMetadataHtml, the status
		// row is hidden and the title shows alone.
		station("<html>busy</html>", 0);
		askInfo(1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Live Radio", text(dialog, R.id.title_text));
		assertFalse(shown(dialog, R.id.shoutcast_text));
		assertEquals("<html>busy</html>", controller.get().lastMetadataHtml);
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheRequest() throws Exception {
		// The reply waits 1.5 s, so cancelling at once comes first; sleeping 2 s lets the late
		// reply arrive, and the screen must have dropped the task and not shown the dialog.
		station("<body>1,1,1,9,1,64,Song</body>", 1500);
		startAsking(1);
		ShadowDialog.getLatestDialog().cancel();
		Thread.sleep(2000);
		host.settle();
		assertNull(controller.get().currentTrackInfoTask);
		assertFalse(controller.get().showingTrackInfo);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void theDialogAndARequestInFlightSurviveRecreation() throws Exception {
		// The 800 ms reply arrives after the first recreation, so the new instance must still
		// receive it and show the dialog; a second recreation keeps the title and the open dialog.
		station("<body>3,1,5,9,4,128,Song</body>", 800);
		startAsking(1);
		Host.recreate(controller);
		Thread.sleep(1500);
		host.settle();
		assertTrue(controller.get().showingTrackInfo);
		assertEquals("Live Radio\n\nSong", text(ShadowDialog.getLatestDialog(), R.id.title_text));
		Host.recreate(controller);
		host.settle();
		assertEquals("Live Radio\n\nSong", controller.get().trackInfoTitle);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void sevenHtmlRules() {
		// Fields come from between the body tags, matched in any case; field 0 is onlineFlag,
		// field 2 peakListeners, and from the seventh field on everything, commas included, is the
		// stream name. Fewer than seven fields or a non-number give the empty metadata with
		// errorCode -3, no body gives -1, and a good parse sets errorCode to 0.
		ShoutcastMetadataTask task = new ShoutcastMetadataTask(null);
		TrackMetadata offline = task.parse("<HTML><BODY>0,0,12,50,7,32,Off Air, Again</BODY></HTML>");
		assertEquals(0, offline.onlineFlag);
		assertEquals(12, offline.peakListeners);
		assertEquals("Off Air, Again", offline.getStreamName());
		assertEquals(0, task.errorCode);
		assertEquals(TrackMetadata.empty(), task.parse("<body>1,1,5</body>"));
		assertEquals(-3, task.errorCode);
		assertEquals(TrackMetadata.empty(), task.parse("<body>one,1,5,9,4,128,Song</body>"));
		assertEquals(-3, task.errorCode);
		assertEquals(TrackMetadata.empty(), task.parse("no body"));
		assertEquals(-1, task.errorCode);
	}
}
