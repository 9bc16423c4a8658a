/*
 * Once a copy request succeeds, lets the target private file update itself from the reply and the
 * source file, then reports success with no value. A null target skips that update.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

import org.json.JSONObject;

/**
 * copy file result
 */
class TaskCopyFile extends TaskJSONObject {

    private MLPrivateFile src;
    private MLPrivateFile target;

    TaskCopyFile(MLPrivateFile src, MLPrivateFile target, MLCallback callback) {
        super(callback);
        this.src = src;
        this.target = target;
    }

    @Override
    protected void handleResponse(JSONObject object) throws MLException {
        if (target != null) {
            target.handleCopyFileResult(src, object);
        }
        onSuccess(callback, null);
    }
}
