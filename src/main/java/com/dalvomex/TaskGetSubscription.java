package com.dalvomex;

import com.dalvomex.exception.MLException;

import org.json.JSONObject;

/**
 * Get Subscription
 */
class TaskGetSubscription extends TaskJSONObject {

    TaskGetSubscription(MLCallback<JSONObject> callback) {
        super(callback);
    }

    @Override
    protected void handleResponse(JSONObject object) throws MLException {
        // The validated JSON is passed on unchanged.
        onSuccess(callback, object);
    }
}
