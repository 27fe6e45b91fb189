/*
 * Wraps a service object so that a client binding in the same process gets it back through
 * getService.
 */
package com.ralvetor.islam2020;

import android.os.Binder;

/**
 * A binder for a service of this process: it hands the bound client the service itself.
 */
class ServiceBinder<T> extends Binder {

	private final T service;

	ServiceBinder(final T service) {
		this.service = service;
	}

	T getService() {
		return service;
	}
}
