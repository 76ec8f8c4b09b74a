/*
 * Wraps a service instance in a Binder so that a bound client in the same process can call
 * getService() and use the object directly.
 */
package com.evnetro.Doja.cat;

import android.os.Binder;

/**
 * Handed to a client that binds to a local service, so that it can call the service directly.
 */
public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
