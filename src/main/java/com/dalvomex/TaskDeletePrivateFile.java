/*
 * Hands the file server's delete reply to the private file so it can update itself, then reports
 * success with no value. The file must be non-null, because it is used without a check.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

import org.json.JSONObject;

/**
 * request file server to delete private file
 */
class TaskDeletePrivateFile extends TaskJSONObject {

    private MLPrivateFile file;

    TaskDeletePrivateFile(MLPrivateFile file, MLCallback callback) {
        super(callback);
        this.file = file;
    }

    @Override
    protected void handleResponse(JSONObject object) throws MLException {
        file.handleDeleteResult(object);
        onSuccess(callback, null);
    }
}
