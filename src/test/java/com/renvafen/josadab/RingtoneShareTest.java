/*
 * Drives the Audio500819 screen's context menu to set a row's track as ringtone, notification or
 * alarm sound, and to share it. Setup opens the screen with a Host and registers a local receiver
 * that collects every SetRingtoneService result broadcast into results, in arrival order. The menu
 * group id picks the action (1, 2 and 3 the three sound types, 4 share) and the item id picks the
 * row. Permission paths are staged by setting the write-settings app op and granting or denying
 * storage, and answer feeds a permission reply back into the activity; tests call host.settle
 * before reading results.
 */
package com.renvafen.josadab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
	/**
	 * The storage permission the screen requests; the same name is granted, denied and echoed in
	 * answer.
	 */
	private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
	/**
	 * Prefix of SetRingtoneService's action names and extra keys; RINGTONE_SET, ERROR, URI,
	 * RINGTONE_TYPE and ERROR_MESSAGE are appended to it.
	 */
	private static final String RINGTONE = "com.renvafen.josadab.SetRingtoneService.";
	private final List<Intent> results = new ArrayList<Intent>();
	private Application app;
	private Host host;
	private Audio500819 activity;

	@Before
	public void openScreen() {
		app = RuntimeEnvironment.getApplication();
		host = new Host(app);
		activity = Robolectric.buildActivity(Audio500819.class).setup().get();
		host.settle();
		// An intent's categories must all be in the filter for it to match, so the default
		// category is listed along with both result actions.
		IntentFilter filter = new IntentFilter(RINGTONE + "RINGTONE_SET");
		filter.addAction(RINGTONE + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent);
			}
		}, filter);
	}

	/**
	 * The group id chooses the action and the item id is the row position, matching how the screen
	 * reads a long-press menu choice.
	 */
	private void select(int group, int row) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
	}

	/**
	 * MODE_ERRORED stands for a refused write-settings grant for this app's uid and package.
	 */
	private static void canWriteSettings(boolean allowed) {
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				"com.renvafen.josadab", allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/**
	 * peekNextStartedService does not remove the intent, so a ringtone request is left queued for
	 * the service; any other started service is taken off the queue and handed to host.deliver.
	 * Returns null once the queue is empty.
	 */
	private Intent nextRingtoneRequest() {
		for (Intent intent; (intent = shadowOf(app).peekNextStartedService()) != null; ) {
			if (intent.getComponent().getClassName().endsWith("SetRingtoneService")) {
				return intent;
			}
			host.deliver(shadowOf(app).getNextStartedService());
		}
		return null;
	}

	/**
	 * The user answers the permission request, and Android hands the answer to the screen.
	 */
	private void answer(int requestCode, int result) {
		// Builds the reply Android sends after a permission dialog: the names and results extras
		// with result code -1, dispatched under the requestPermissions key so the activity's
		// permission callback receives them. A result of 0 means granted and -1 denied.
		Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] { STORAGE })
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { result });
		shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, -1, data);
	}

	private String shared() {
		// Reads EXTRA_TEXT from the next started activity; each call consumes one started intent,
		// so successive shares are read in order.
		return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void ringtoneGoesThroughWriteSettingsAndStorageAndBecomesTheDefault() throws Exception {
		// With write settings refused, setting a ringtone must first pass a confirmation dialog
		// and the system write-settings screen.
		canWriteSettings(false);
		select(1, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the dialog's positive button before the
		// started activity is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		// The grant is switched on before the settings screen returns, so the activity's check
		// after receiveResult passes and it moves on to request storage with code 1.
		canWriteSettings(true);
		shadowOf(activity).receiveResult(settings, 0, null);
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(STORAGE);
		answer(1, 0);
		host.settle();
		assertEquals(RINGTONE + "RINGTONE_SET", results.get(0).getAction());
		android.net.Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		// The URI in the success broadcast must be the one now stored as the system default
		// ringtone.
		assertEquals(results.get(0).getStringExtra(RINGTONE + "URI"), sound.toString());
		try (java.io.InputStream copy = app.getContentResolver().openInputStream(sound)) {
			// The copy read back through that URI must be 4044 bytes long.
			assertEquals(4044, copy.readAllBytes().length);
		}
	}

	@Test
	public void requestCodesMapToRingtoneTypes() {
		canWriteSettings(true);
		// Each pair is group id and expected ringtone type: RingtoneManager's TYPE_RINGTONE is 1,
		// TYPE_NOTIFICATION 2 and TYPE_ALARM 4, so group 3 maps to 4.
		int[][] codeAndType = { { 1, 1 }, { 2, 2 }, { 3, 4 } };
		// Without storage granted, each selection first requests the permission with the group id
		// as request code; granting it starts the service with the mapped type.
		for (int[] pair : codeAndType) {
			select(pair[0], 0);
			assertEquals(pair[0], shadowOf(activity).getLastRequestedPermission().requestCode);
			answer(pair[0], 0);
			assertEquals(pair[1], nextRingtoneRequest().getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
			host.settle();
		}
		shadowOf(app).grantPermissions(STORAGE);
		// With storage already granted, the same selections start the service at once, with no
		// request.
		for (int[] pair : codeAndType) {
			select(pair[0], 0);
			assertEquals(pair[1], nextRingtoneRequest().getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
			host.settle();
		}
		// Six results: three from the first loop and three from the second.
		assertEquals(6, results.size());
		// Row 4 set as notification sound makes the service broadcast ERROR with a message
		// containing "refused", and the alarm default set earlier is left in place.
		select(2, 4);
		host.settle();
		assertEquals(RINGTONE + "ERROR", results.get(6).getAction());
		assertTrue(results.get(6).getStringExtra(RINGTONE + "ERROR_MESSAGE").contains("refused"));
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
	}

	@Test
	public void aFailedCopyLeavesNoSoundInMediaStore() {
		canWriteSettings(true);
		shadowOf(app).grantPermissions(STORAGE);
		((PlaylistAdapter) ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(0).url = "nosuch.wav";
		select(3, 0);
		host.settle();
		assertEquals(RINGTONE + "ERROR", results.get(0).getAction());
		ShadowContentResolver media = shadowOf(app.getContentResolver());
		// One insert and a delete of that same row (id 1) show the failed copy's entry is removed,
		// and no alarm default is set.
		assertEquals(1, media.getInsertStatements().size());
		assertEquals(List.of(Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1")), media.getDeletedUris());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void refusalsSetNothing() {
		canWriteSettings(true);
		shadowOf(app).grantPermissions(STORAGE);
		// Each refusal below ends with a toast and no service start: row 1 as notification,
		// ringtone on a device with no phone type, alarm with storage removed.
		select(2, 1);
		assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		select(1, 0);
		assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		select(3, 0);
		assertEquals("No external storage to set the alarm sound", ShadowToast.getTextOfLatestToast());
		// With storage denied and the request answered -1 (denied), no ringtone request is
		// started.
		shadowOf(app).denyPermissions(STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		select(2, 0);
		answer(2, -1);
		assertNull(nextRingtoneRequest());
	}

	@Test
	public void shareSendsTheTrackAsDescribed() {
		// Share text is "Listening to", the title, then the non-empty artist, album and year in
		// one bracket separated by commas, then the url when non-empty.
		select(4, 0);
		assertEquals("Listening to Morning Tone track1.wav", shared());
		AudioItem item = ((PlaylistAdapter) ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(0);
		item.album = "B";
		item.year = "1999";
		select(4, 0);
		assertEquals("Listening to Morning Tone (B, 1999) track1.wav", shared());
		item.artist = "A";
		select(4, 0);
		assertEquals("Listening to Morning Tone (A, B, 1999) track1.wav", shared());
		item.album = "";
		item.artist = "";
		item.url = "";
		select(4, 0);
		assertEquals("Listening to Morning Tone (1999)", shared());
		// With an empty title, only the url is shared, even though the year is still set.
		item.title = "";
		item.url = "http://localhost/x";
		select(4, 0);
		assertEquals("Listening to http://localhost/x", shared());
	}

	@Test
	public void optionsShareTakesTheServiceTrackThenThePlaylistThenTheAppLabel() {
		// Tapping row 2 plays it; share then names that track, and still does so after stop.
		RecyclerViewRows.row(activity, 2).performClick();
		host.settle();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to Second Tone track2.wav", shared());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		host.settle();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to Second Tone track2.wav", shared());
		// A screen that has not settled falls back to the app label in the share text.
		Audio500819 loading = Robolectric.buildActivity(Audio500819.class).setup().get();
		loading.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to Josadab", shadowOf(loading).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}
}
