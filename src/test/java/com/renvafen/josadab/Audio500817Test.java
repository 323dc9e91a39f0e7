/*
 * Tests the Audio500817 screen's saved playlist and its track-info dialog under Robolectric.
 * Before each test the screen is opened and Host settles the pending work. The bundled track1.wav
 * asset is then wrapped as a DataSource, which lets ShadowMediaMetadataRetriever tags or
 * exceptions be attached to it before a request. A request starts from a context item in group 6,
 * and its result is read from the message view of dialog 2.
 */
package com.renvafen.josadab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio500817Test {
	private Host host;
	private ActivityController<Audio500817> controller;
	private Audio500817 activity;
	private DataSource asset;

	@Before
	public void openScreen() throws Exception {
		host = new Host(RuntimeEnvironment.getApplication());
		controller = Robolectric.buildActivity(Audio500817.class).setup();
		activity = controller.get();
		host.settle();
		// The DataSource is built from the asset descriptor's file, offset and length. Tags and
		// exceptions added for it apply only to a retriever opened on that same source.
		try (AssetFileDescriptor descriptor = activity.getAssets().openFd("Audio500817/track1.wav")) {
			asset = DataSource.toDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
		}
	}

	/**
	 * Settling between the start and the read lets the background task and its onPostExecute run.
	 */
	private String askInfo() {
		startAsking();
		host.settle();
		return infoShown();
	}

	/**
	 * Only the group id, 6, is set on the item; its item id is 0.
	 */
	private void startAsking() {
		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(6);
		activity.onContextItemSelected(item);
	}

	private String infoShown() {
		Dialog dialog = shadowOf(activity).getDialogById(2);
		// A dialog that was never created or is no longer showing both give null, so null means no
		// info is on screen.
		return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
	}

	@Test
	public void showsItsOwnPlaylistExpandedAndSaved() {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		assertEquals(2, list.getAdapter().getItemCount());
		assertEquals("Night Tone", ((PlaylistAdapter) list.getAdapter()).getItem(1).title);
		assertEquals(PlaylistStatus.SAVED, Audio500817_PlaylistManager.getStatus(activity));
		assertTrue(activity.getFileStreamPath("Audio500817_playlist.json").exists());
	}

	@Test
	public void trackInfoWithDetailsShowsThem() {
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Dusk");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		// The expected text has no artist or year line, since neither tag was added.
		assertEquals("Evening Tone\nDusk\nTones\ntrack1.wav", askInfo());
		assertTrue(activity.trackInfoReady);
	}

	@Test
	public void trackInfoWithoutDetailsShowsTitleAndUrl() {
		// With no tags, readTags returns the empty metadata, and only the item's title and the
		// file name are expected.
		assertEquals("Evening Tone\ntrack1.wav", askInfo());
	}

	@Test
	public void theInfoDialogAndARequestInFlightSurviveRecreation() {
		startAsking();
		// The screen is recreated while the request is still running. After settling, the info
		// must show and dialog 3 must be gone. A second recreation without settling checks that
		// the shown dialog comes back at once.
		activity = Host.recreate(controller);
		host.settle();
		assertEquals("Evening Tone\ntrack1.wav", infoShown());
		assertNull(shadowOf(activity).getDialogById(3));
		activity = Host.recreate(controller);
		assertEquals("Evening Tone\ntrack1.wav", infoShown());
	}

	@Test
	public void aFailedRequestShowsTheToast() {
		// The added exception makes readTags return null, which here is expected to show the toast
		// and no info dialog.
		ShadowMediaMetadataRetriever.addException(asset, new IllegalArgumentException("unreadable"));
		assertNull(askInfo());
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nullDetailsGiveEmptyStringsAndOnlyMinusOneAndThreeKeepTheReply() {
		AudioItem item = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(0);
		// A null result is expected to leave the title, artist and album fields as empty strings.
		new Audio500817.TrackDetailsDisplay(activity, item).onTrackInfoLoaded(null);
		assertEquals("||", activity.infoTitle + "|" + activity.infoArtist + "|" + activity.infoAlbum);
		Audio500817.TrackInfoRequestListener listener = new Audio500817.TrackInfoRequestListener(activity, item);
		// Per the assertions, a -2 report keeps no reply, while -1 and -3 each replace the stored
		// reply with their own.
		listener.onError("first", -2);
		assertNull(activity.trackInfoError);
		listener.onError("second", -1);
		assertEquals("second", activity.trackInfoError);
		listener.onError("third", -3);
		assertEquals("third", activity.trackInfoError);
	}
}
