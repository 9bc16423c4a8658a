/*
 * Callback for a batch file copy: internalDone passes the JSON array result and any error straight
 * to done.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

import org.json.JSONArray;

public abstract class BatchCopyFileCallback extends MLCallback<JSONArray> {

    @Override
    final void internalDone(JSONArray result, MLException e) {
        done(result, e);
    }

    public abstract void done(JSONArray result, MLException e);
}
