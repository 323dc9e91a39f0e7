package com.renvafen.josadab;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct ids for notifications and PendingIntent request codes.
 */
final class NotificationIdGenerator {
	private static final AtomicInteger lastId = new AtomicInteger(1000);

	private NotificationIdGenerator() {
	}

	static int next() {
		return lastId.incrementAndGet();
	}
}
