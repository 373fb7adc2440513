/*
 * Carries a bound service to its clients in the same process. The client casts the IBinder it is
 * given to this class and reads serviceRef.get().
 */
package com.pritafen.musicforstudy;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service of this app returns: it hands the client the service itself. The
 * reference is weak, so a binder a client still holds does not keep a destroyed service alive; it
 * may then yield null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
