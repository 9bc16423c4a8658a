package com.dalvomex;

import com.dalvomex.exception.MLException;

/**
 * Told of a changed cloud-config value. Kept in a set, so it keeps identity equality.
 */
public abstract class ValueChangedCallback extends MLCallback<MLCloudConfig> {

    @Override
    final void internalDone(MLCloudConfig config, MLException e) {
        // The error is dropped, so done receives only the changed config.
        done(config);
    }

    public abstract void done(MLCloudConfig config);
}
