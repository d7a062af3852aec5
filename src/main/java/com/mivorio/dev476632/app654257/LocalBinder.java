/*
 * Wraps a service object in a Binder, so a client bound in the same process can call the service
 * directly through getService.
 */
package com.mivorio.dev476632.app654257;

import android.os.Binder;

/**
 * Hands a bound client of this process the service itself.
 */
public class LocalBinder<T> extends Binder
{
    private final T service;

    public LocalBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
