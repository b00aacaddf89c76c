/*
 * Passes a service to its bound clients through a weak reference, typed by the service class; a
 * client's get() returns null once the service has been collected.
 */
package com.norberex.dev.alldj.slowremix.Song;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a bound service hands to its clients: it holds the service weakly, so a client
 * that outlives the service does not keep it alive.
 */
public class AudioServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public AudioServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
