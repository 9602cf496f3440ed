package com.obmeren.twicebdz;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to a bound client of a local service; the client reads the service from serviceRef.
 * The reference is weak, so a client holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		this.serviceRef = new WeakReference<T>(service);
	}
}
