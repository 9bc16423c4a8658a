/*
 * Passes result and error straight to done; the final internalDone leaves subclasses only done to
 * implement.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

public abstract class RequestCallback<T> extends MLCallback<T> {

    @Override
    final void internalDone(T result, MLException e) {
        done(result, e);
    }

    public abstract void done(T result, MLException e);
}
