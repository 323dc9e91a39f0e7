package com.renvafen.josadab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Android's part under Robolectric, and no more: binds the app's bound services, hands each
 * intent the app starts to its service (the worker's onHandleIntent for an IntentService), runs
 * the main thread until the app is idle, registers media info for the sources it plays and has
 * its external storage mounted.
 */
final class Host {
	/**
	 * The length the host reports for any track it is asked to play.
	 */
	static final int TRACK_MILLIS = 5000;

	private final Application app;
	private final Map<Class<?>, Service> running = new HashMap<Class<?>, Service>();
	/**
	 * Robolectric lists a bindService intent among the started ones; these are only bound.
	 */
	private final Set<Intent.FilterComparison> bindOnly = new HashSet<Intent.FilterComparison>();

	Host(Application app) {
		this.app = app;
		// Each test is a new process: the support library's broadcast manager starts empty.
		try {
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		// A source opened through a file descriptor is known by the file behind it.
		DataSource.setFileDescriptorTransform((descriptor, offset) -> fileOf(descriptor) + "@" + offset);
		Intent start = new Intent("com.renvafen.josadab.audio.action.START", null, app, AudioService.class);
		Intent cache = new Intent(app, AudioCacheService.class);
		bindOnly.add(new Intent.FilterComparison(start));
		bindOnly.add(new Intent.FilterComparison(cache));
		bindable(AudioService.class, start, new Intent("com.renvafen.josadab.audio.action.PLAY", null, app, AudioService.class));
		bindable(AudioCacheService.class, cache);
	}

	/**
	 * A configuration change: the screen is saved, destroyed and created again, and Android shows
	 * again the managed dialogs 2 and 3 that were showing (Robolectric's showDialog keeps its own
	 * list, so the host does that part).
	 */
	static <T extends Activity> T recreate(ActivityController<T> controller) {
		List<Integer> showing = new ArrayList<Integer>();
		for (int id : new int[] { 2, 3 }) {
			Dialog dialog = shadowOf(controller.get()).getDialogById(id);
			if (dialog != null && dialog.isShowing()) {
				showing.add(id);
			}
		}
		controller.recreate();
		for (int id : showing) {
			controller.get().showDialog(id);
		}
		return controller.get();
	}

	static String fileOf(FileDescriptor descriptor) {
		try {
			Field fd = FileDescriptor.class.getDeclaredField("fd");
			fd.setAccessible(true);
			return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + fd.getInt(descriptor))).toString();
		} catch (ReflectiveOperationException | java.io.IOException e) {
			return descriptor.toString();
		}
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		Service service = running.get(type);
		if (service == null) {
			service = Robolectric.buildService(type).create().get();
			running.put(type, service);
		}
		return (T) service;
	}

	private void bindable(Class<? extends Service> type, Intent... intents) {
		for (Intent intent : intents) {
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service(type).onBind(intent));
		}
	}

	/**
	 * Delivers started services and runs the main thread until nothing is left to do, waiting for
	 * the app's background tasks.
	 */
	void settle() {
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 30000;
		for (int quiet = 0; quiet < 8 && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent != null) {
				deliver(intent);
				quiet = 0;
				continue;
			}
			quiet = tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() ? quiet + 1 : 0;
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	@SuppressWarnings("unchecked")
	void deliver(Intent intent) {
		if (bindOnly.contains(new Intent.FilterComparison(intent))) {
			return;
		}
		try {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(type)) {
				Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
			} else {
				service((Class<? extends Service>) type).onStartCommand(intent, 0, 1);
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
