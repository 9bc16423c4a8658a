package com.dalvomex;

import com.dalvomex.exception.MLException;

import org.json.JSONObject;

/**
 * create directory result
 */
class TaskCreateDirectory extends TaskJSONObject {

    private MLPrivateFile object;

    TaskCreateDirectory(MLPrivateFile object, MLCallback callback) {
        super(callback);
        this.object = object;
    }

    @Override
    protected void handleResponse(JSONObject object) throws MLException {
        // The field shadows the parameter here, so this.object is the local file and object is the
        // server reply.
        if (this.object != null) {
            this.object.handleDirectoryCreatedResult(object);
        }
        onSuccess(callback, null);
    }
}
