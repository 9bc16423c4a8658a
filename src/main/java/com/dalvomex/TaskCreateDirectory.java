/*
 * Once the directory creation request succeeds, passes the reply to the folder's handler so it can
 * record the result, then reports success with no value. A null folder skips the update.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

import org.json.JSONObject;

/**
 * create directory result
 */
class TaskCreateDirectory extends TaskJSONObject {

    private MLPrivateFile folder;

    TaskCreateDirectory(MLPrivateFile folder, MLCallback callback) {
        super(callback);
        this.folder = folder;
    }

    @Override
    protected void handleResponse(JSONObject object) throws MLException {
        if (folder != null) {
            folder.handleDirectoryCreatedResult(object);
        }
        onSuccess(callback, null);
    }
}
