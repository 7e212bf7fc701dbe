package com.mivorio.dev601399.app666070;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder through which a bound screen reaches a local service. The reference is weak so that a
 * binder kept by the system does not keep the service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
