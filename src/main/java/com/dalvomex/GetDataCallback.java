/*
 * Callback for raw byte data: internalDone passes the byte array and any error on to done.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

public abstract class GetDataCallback extends MLCallback<byte[]> {

    @Override
    final void internalDone(byte[] result, MLException e) {
        done(result, e);
    }

    public abstract void done(byte[] data, MLException e);
}
