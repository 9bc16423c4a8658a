/*
 * Callback for an MLPrivateFile result: internalDone passes the file and the error unchanged to
 * done.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

public abstract class GetMetaDataCallback extends MLCallback<MLPrivateFile> {

    @Override
    final void internalDone(MLPrivateFile result, MLException e) {
        done(result, e);
    }

    public abstract void done(MLPrivateFile file, MLException e);
}
