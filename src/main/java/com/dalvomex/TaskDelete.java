/*
 * After a successful delete request, marks the object as deleted through handleDeleteResult(true)
 * and reports success with no value. The reply body is not read, and a null object is skipped.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

import org.json.JSONObject;

/**
 * Delete Object
 */
class TaskDelete extends TaskJSONObject {

    private MLObject object;

    TaskDelete(MLObject object, MLCallback callback) {
        super(callback);

        this.object = object;
    }

    @Override
    protected void handleResponse(JSONObject object) throws MLException {
        if (this.object != null) {
            this.object.handleDeleteResult(true);
        }
        onSuccess(callback, null);
    }
}
