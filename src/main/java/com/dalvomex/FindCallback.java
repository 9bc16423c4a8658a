/*
 * Callback for queries that yield a list: internalDone passes the list and the error unchanged to
 * done.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

import java.util.List;

public abstract class FindCallback<T> extends MLCallback<List<T>> {

    @Override
    final void internalDone(List<T> result, MLException e) {
        done(result, e);
    }

    public abstract void done(List<T> objects, MLException e);
}
