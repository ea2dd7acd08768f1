/*
 * Hands a client bound in the same process the object passed to the constructor, typed as T, so
 * the client can call that object directly.
 */
package com.draterio.djgoyangmamamudaoffline;

import android.os.Binder;

/**
 * Returned by onBind, so a client in this process gets the service itself.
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
        return this.service;
    }
}
