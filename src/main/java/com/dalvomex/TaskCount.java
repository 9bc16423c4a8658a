/*
 * Reports the count field of the reply as an integer; optInt turns a missing or non-numeric count
 * into 0 rather than an error.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

import org.json.JSONObject;

/**
 * count data
 */
class TaskCount extends TaskJSONObject {

    TaskCount(MLCallback<Integer> callback) {
        super(callback);
    }

    @Override
    protected void handleResponse(JSONObject object) throws MLException {
        int count = object.optInt("count");
        onSuccess(callback, count);
    }
}
