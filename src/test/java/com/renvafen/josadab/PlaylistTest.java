/*
 * Checks Playlist's navigation rules and how PlaylistExpander builds a playlist. The tracks helper
 * builds a playlist of numbered wav entries; each test then sets the public repeatMode or
 * shuffleMode fields and drives setCurrentIndex, advance, previous and shuffle, asserting both the
 * boolean returned and the resulting index. The last two tests need the application context, to
 * read array resources and to expand entries from the app's assets.
 */
package com.renvafen.josadab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Builds a playlist of count tracks named t0.wav, t1.wav and so on, passing the same array as
	 * both files and titles and empty arrays for the other two arguments; count 0 gives the empty
	 * playlist used in the range test.
	 */
	private static Playlist tracks(int count) {
		String[] files = new String[count];
		for (int i = 0; i < count; i++) {
			files[i] = "t" + i + ".wav";
		}
		return new Playlist.PlaylistExpander("F/list", "List").addTracks(files, files, new String[0], new String[0]).build();
	}

	@Test
	public void advanceFollowsTheRepeatModeAtTheEnd() {
		Playlist playlist = tracks(3);
		// Starting on index 2, the last of three tracks, makes the next advance hit the end of the
		// list.
		playlist.setCurrentIndex(2);
		// With the default repeat mode, advancing past the end returns false and leaves the index
		// on 2.
		assertFalse(playlist.advance(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());
		// ALL_TRACKS wraps the index: 2 advances to 0.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.advance(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(0, playlist.getCurrentIndex());
		// ONE_TRACK keeps an automatic advance on the same track (0 stays 0), but a manual advance
		// below still moves on to 1.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(playlist.advance(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, playlist.getCurrentIndex());
	}

	@Test
	public void previousStopsAtTheFirstTrackUnlessAllRepeat() {
		Playlist playlist = tracks(3);
		// On index 0, previous returns false and does not move.
		assertFalse(playlist.previous());
		assertEquals(0, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// Under ALL_TRACKS, previous from 0 wraps to the last index, 2.
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleStartsAtTheCurrentTrackAndVisitsEachOnce() {
		Playlist playlist = tracks(6);
		playlist.setCurrentIndex(3);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// The current index after shuffling counts as the first visit; each manual advance must
		// then land on an index not yet seen, and the loop ends when advance returns false, so 6
		// distinct indexes means every track came exactly once.
		playlist.shuffle();
		Set<Integer> visited = new HashSet<Integer>();
		visited.add(playlist.getCurrentIndex());
		while (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
			assertTrue(visited.add(playlist.getCurrentIndex()));
		}
		assertEquals(6, visited.size());
	}

	@Test
	public void indexesOutsideTheListAreIgnored() {
		Playlist playlist = tracks(2);
		// With two tracks, both 5 and -1 are out of range, so the index stays on 0.
		playlist.setCurrentIndex(5);
		playlist.setCurrentIndex(-1);
		assertEquals(0, playlist.getCurrentIndex());
		assertNull(playlist.getItem(2));
		assertFalse(playlist.isSelectable(-1));
		assertFalse(tracks(0).advance(Playlist.AdvanceReason.MANUAL));
	}

	@Test
	public void onlyAPlaylistEntryMakesTheArraysExpandable() {
		// With the track files as the second argument, the types array makes the pair expandable
		// and the titles array does not.
		assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio500819_track_types, R.array.Audio500819_track_files));
		assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio500819_track_titles, R.array.Audio500819_track_files));
	}

	@Test
	public void anEntryThatCantBeReadAddsNoTracks() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio500819/x", "X");
		// The context is set on the field directly so the expander can read the listed entries
		// from the app's assets.
		expander.context = RuntimeEnvironment.getApplication();
		// Expected count: the first playlist entry adds nothing, the second adds three tracks and
		// the audio entry adds one, giving 4 items, with "One" last at index 3.
		Playlist playlist = expander.addTracks(new String[] { "missing.m3u", "more.m3u", "track1.wav" }, new String[] { "", "", "One" },
				new String[0], new String[] { "playlist", "playlist", "audio" }).build();
		assertEquals(4, playlist.size());
		assertEquals("Second Tone", playlist.getItem(0).title);
		assertEquals("One", playlist.getItem(3).title);
		// The folder is the part of the expander's first argument before the slash.
		assertEquals("Audio500819", playlist.folder);
	}
}
