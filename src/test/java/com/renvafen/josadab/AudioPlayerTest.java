/*
 * Drives the Audio500819 screen against the AudioService it binds to, under Robolectric. Each test
 * opens the screen, settles Host and fetches the service, then taps rows, presses buttons or
 * advances the main looper clock. After each action it checks the service state and the views. The
 * helpers settle Host after every action, so service callbacks and broadcasts reach the views
 * before anything is asserted. endTrack advances the clock by Host.TRACK_MILLIS, the value the
 * seek bar takes as its maximum, to bring the playing track to its end.
 */
package com.renvafen.josadab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
	private Host host;
	private Audio500819 activity;
	private AudioService service;

	@Before
	public void openScreen() {
		host = new Host(RuntimeEnvironment.getApplication());
		activity = Robolectric.buildActivity(Audio500819.class).setup().get();
		host.settle();
		service = host.service(AudioService.class);
	}

	private void tap(int row) {
		RecyclerViewRows.row(activity, row).performClick();
		host.settle();
	}

	private void press(int id) {
		activity.findViewById(id).performClick();
		host.settle();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Advancing the main looper by the track length lets the player's completion run, then
	 * settling lets the screen follow.
	 */
	private void endTrack() {
		ShadowLooper.idleMainLooper(Host.TRACK_MILLIS, TimeUnit.MILLISECONDS);
		host.settle();
	}

	@Test
	public void tappingATrackPlaysItAndShowsItsTitleAndTimes() {
		tap(0);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlayerState());
		assertEquals("Morning Tone", text(R.id.track_title));
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		// The seek bar maximum is the track length in milliseconds, and the total time shows it in
		// m:ss form as 0:05.
		assertEquals(Host.TRACK_MILLIS, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("0:05", text(R.id.time_total));
	}

	@Test
	public void pauseBlinksTheTimePlayResumesAndStopResets() {
		tap(0);
		press(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getPlayerState());
		View time = activity.findViewById(R.id.time_current);
		int shown = time.getVisibility();
		// While paused, 500 ms of clock is expected to flip the current time's visibility.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertTrue(shown != time.getVisibility());
		press(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlayerState());
		assertEquals(View.VISIBLE, time.getVisibility());
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		// Stopping is expected to reset the progress to 0, clear the title and bring back the play
		// button.
		press(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlayerState());
		assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
		assertEquals("", text(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void previousAndNextMoveTheServiceWhileThisPlaylistPlays() {
		tap(0);
		press(R.id.next);
		assertEquals("Live Radio", service.getCurrentItem().title);
		assertEquals("Live Radio", text(R.id.track_title));
		press(R.id.prev);
		assertEquals("Morning Tone", service.getCurrentItem().title);
	}

	@Test
	public void previousAndNextMoveOnlyTheCursorWhileAnotherPlaylistPlays() {
		// Once the service holds another playlist, next and prev only move the activated row, and
		// nothing starts playing.
		service.setPlaylist(new Playlist.PlaylistExpander("Other/list", "Other").build());
		press(R.id.next);
		assertTrue(RecyclerViewRows.row(activity, 1).isActivated());
		assertEquals(null, service.getCurrentItem());
		press(R.id.prev);
		assertTrue(RecyclerViewRows.row(activity, 0).isActivated());
	}

	@Test
	public void nextWhileStoppedMovesOnlyTheHighlight() {
		// While stopped, next moves the highlight to row 1 and starts nothing.
		press(R.id.next);
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlayerState());
		assertEquals(null, service.getCurrentItem());
		assertTrue(RecyclerViewRows.row(activity, 1).isActivated());
	}

	@Test
	public void aTrackEndSkipsAnEntryThatCantPlay() {
		// Emptying entry 1's URL makes it unplayable, so when the first track ends the service is
		// expected to skip to "Second Tone".
		service.getPlaylist().getItem(1).url = "";
		tap(0);
		endTrack();
		assertEquals("Second Tone", service.getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlayerState());
	}

	@Test
	public void draggingTheSeekBarSeeksAndPositionBroadcastsMoveIt() {
		tap(0);
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// The listener is called directly with fromUser true, as a drag would call it. The service
		// then seeks to 3000 ms, which the bar shows and the time displays as 0:03.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
		host.settle();
		assertEquals(3000, service.getPosition());
		assertEquals(3000, seekBar.getProgress());
		assertEquals("0:03", text(R.id.time_current));
	}

	@Test
	public void trackEndFollowsTheRepeatMode() {
		// The three cases follow the repeat presses. With none, row 4 stops at its end. After one
		// press, row 1 plays itself again. After a second press, row 4 wraps round to the first
		// track.
		tap(4);
		endTrack();
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlayerState());
		press(R.id.indicator_repeat);
		tap(1);
		endTrack();
		assertEquals("Live Radio", service.getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlayerState());
		press(R.id.indicator_repeat);
		tap(4);
		endTrack();
		assertEquals("Morning Tone", service.getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlayerState());
	}

	@Test
	public void shuffleAndRepeatButtonsAndMenuKeepTheChoice() {
		press(R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		press(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		// The repeat choice is saved as the enum's name under REPEAT_MODE in the AudioActivity
		// preferences.
		assertEquals("ALL_TRACKS", activity.getSharedPreferences("com.renvafen.josadab.AudioActivity", 0).getString("REPEAT_MODE", ""));

		// A second screen built afterwards is expected to mark the saved shuffle and repeat
		// choices in its menu.
		ActivityController<Audio500819> again = Robolectric.buildActivity(Audio500819.class).setup();
		host.settle();
		android.view.Menu menu = shadowOf(again.get()).getOptionsMenu();
		again.get().onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
	}

	@Test
	public void aTrackThatFailsToPlayPutsTheErrorInTheTitle() {
		// An IOException is registered for the Live Radio stream's address, so playing row 1
		// fails.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/"), new IOException("refused"));
		tap(1);
		assertEquals(activity.getString(R.string.error_playing_track, "Live Radio"), text(R.id.track_title));
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlayerState());
	}

	@Test
	public void serviceIgnoresPauseWhenStoppedAndTracksOutsideTheList() {
		// Intents are sent straight to the service. Pause while stopped, and play with index 9,
		// which lies outside the list, are both expected to leave it stopped with no current item.
		service.onStartCommand(new android.content.Intent(service.pauseAction()), 0, 1);
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlayerState());
		service.onStartCommand(new android.content.Intent(service.playAction()).putExtra("com.renvafen.josadab.extra.TRACK_INDEX", 9), 0, 1);
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlayerState());
		assertEquals(null, service.getCurrentItem());
	}
}
