package com.renvafen.josadab;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread between start and stop.
 */
final class BlinkController {
	private static final long INTERVAL_MILLIS = 500L;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	BlinkController(final Runnable task) {
		this.tick = new Runnable() {
			@Override
			public void run() {
				task.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		};
	}

	void start() {
		stop();
		handler.post(tick);
	}

	void stop() {
		handler.removeCallbacks(tick);
	}
}
