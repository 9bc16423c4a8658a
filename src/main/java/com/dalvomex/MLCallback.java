package com.dalvomex;

import com.dalvomex.exception.MLException;

/**
 * Base of the SDK's result callbacks. The SDK calls internalDone; each subclass forwards it to its
 * public done(...).
 */
public abstract class MLCallback<T> {

    /**
     * Package-private, so only SDK code can call it; apps implement the public done instead.
     */
    abstract void internalDone(T result, MLException e);
}
