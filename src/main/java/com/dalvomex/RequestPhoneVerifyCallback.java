/*
 * Phone verification requests return nothing, so internalDone hands done just the error.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

public abstract class RequestPhoneVerifyCallback extends MLCallback<Void> {

    @Override
    final void internalDone(Void result, MLException e) {
        done(e);
    }

    public abstract void done(MLException e);
}
