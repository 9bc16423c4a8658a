package com.dalvomex;

import com.dalvomex.exception.MLException;

/**
 * Upload progress of the index-th dirty file of a deep save.
 */
public abstract class FileProgressCallback {

    /**
     * The error is dropped here; done receives only the index and the percent.
     */
    void internalDone(int index, int percent, MLException e) {
        done(index, percent);
    }

    public abstract void done(int index, int percent);
}
