/*
 * Requests a JSON object and lets the command validate it, keeping the object it returns. It then
 * passes that object to handleResponse. Any MLException from these steps, including ones from
 * subclass handlers, goes to the callback as an error.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

import org.json.JSONObject;

/**
 * JSON Object result
 */
class TaskJSONObject extends RestTask {

    protected MLCallback callback;

    TaskJSONObject(MLCallback<?> callback) {
        this.callback = callback;
    }

    @Override
    public void execute() {
        try {
            JSONObject object = requestJSONObject();
            object = command.validateResult(object);
            handleResponse(object);
        } catch(MLException e) {
            onError(callback, e);
        }
    }

    protected void handleResponse(JSONObject object) throws MLException {

    }
}
