package org.velreria.app08;

import android.os.Binder;

/**
 * Binder handed out by a local (same process) service: clients get the service object itself.
 */
public class LocalBinder<T> extends Binder {

    private final T mService;

    public LocalBinder(T service) {
        mService = service;
    }

    public T getService() {
        return mService;
    }
}
