/*
 * Callback for a login: internalDone passes the resulting MLUser and any error on to done.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

public abstract class LogInCallback extends MLCallback<MLUser> {

    @Override
    final void internalDone(MLUser result, MLException e) {
        done(result, e);
    }

    public abstract void done(MLUser user, MLException e);
}
