/*
 * Generic local-service binder. The service passes itself in, and a bound client calls
 * serviceRef.get(), which returns null once the service has been collected.
 */
package com.callevio.rja3nabdinefhg;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. Clients reach the service through
 * {@link #serviceRef}; the weak reference keeps a leaked binder from holding the service.
 *
 * @param <T> the service class
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
