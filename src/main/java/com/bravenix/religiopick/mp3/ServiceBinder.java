package com.bravenix.religiopick.mp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client the service itself. It holds only a weak reference, so a client
 * must check for null.
 */
public class ServiceBinder<T> extends Binder {

    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // A weak reference lets the service be collected even while a client still holds this
        // binder.
        serviceRef = new WeakReference<>(service);
    }
}
