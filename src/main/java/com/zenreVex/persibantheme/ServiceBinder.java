/*
 * Keeps the service only through a weak reference, so a binder still held by a client does not
 * keep the service object alive. Clients must check get() for null.
 */
package com.zenreVex.persibantheme;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service returns: clients take the service from serviceReference, which
 * yields null once the service is gone.
 */
public class ServiceBinder<T extends Service> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
