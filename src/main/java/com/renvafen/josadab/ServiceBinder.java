package com.renvafen.josadab;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by AudioService and AudioCacheService. A bound activity reaches the service
 * through serviceRef.
 */
public class ServiceBinder<T> extends Binder {
	final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		this.serviceRef = new WeakReference<T>(service);
	}
}
