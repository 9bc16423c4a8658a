/*
 * Loads the fetched fields into the target object through handleFetchResult, then hands that same
 * object, not the raw reply, to the callback. The object must be non-null.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

import org.json.JSONObject;

/**
 * Fetch Object
 */
class TaskFetch extends TaskJSONObject {

    private MLObject object;

    TaskFetch(MLObject object, MLCallback callback) {
        super(callback);

        this.object = object;
    }

    @Override
    protected void handleResponse(JSONObject object) throws MLException {
        this.object.handleFetchResult(object);
        onSuccess(callback, this.object);
    }
}
