/*
 * Reports the coin value from the reply to the callback; optInt yields 0 when coin is missing or
 * not a number.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

import org.json.JSONObject;

/**
 * consume coin
 */
class TaskConsumeCoin extends TaskJSONObject {

    TaskConsumeCoin(MLCallback<Integer> callback) {
        super(callback);
    }

    @Override
    protected void handleResponse(JSONObject object) throws MLException {
        int count = object.optInt("coin");
        onSuccess(callback, count);
    }
}
