package com.jalnobex.zance;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients of a service. It holds the service weakly, so a client that
 * outlives the service does not keep it in memory.
 */
public class ServiceBinder<T> extends Binder
{
    final WeakReference<T> serviceRef;

    ServiceBinder(T service)
    {
        serviceRef = new WeakReference<T>(service);
    }
}
