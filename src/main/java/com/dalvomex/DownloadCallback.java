/*
 * Callback for a download: internalDone passes the resulting path string and any error on to done.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

public abstract class DownloadCallback extends MLCallback<String> {

    @Override
    final void internalDone(String result, MLException e) {
        done(result, e);
    }

    public abstract void done(String absolutePath, MLException e);
}
