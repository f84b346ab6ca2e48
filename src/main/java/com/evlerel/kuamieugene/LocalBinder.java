/*
 * Wraps a service in a Binder for same-process clients, who read serviceRef and must expect null
 * once the service is collected.
 */
package com.evlerel.kuamieugene;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; the weak reference does not keep it alive.
 */
class LocalBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
