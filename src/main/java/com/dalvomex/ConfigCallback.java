/*
 * Callback that receives an MLCloudConfig result; internalDone passes the config and the error
 * unchanged to done.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

public abstract class ConfigCallback extends MLCallback<MLCloudConfig> {

    @Override
    final void internalDone(MLCloudConfig result, MLException e) {
        done(result, e);
    }

    public abstract void done(MLCloudConfig config, MLException e);
}
