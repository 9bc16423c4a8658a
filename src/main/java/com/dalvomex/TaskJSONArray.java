/*
 * Template for replies that are JSON arrays. execute requests the array, lets validateResponse
 * reject it and checks its length with validateBatchSize. It then passes each entry without an
 * error key to handleEachObject in order and finally calls afterRequest. Subclasses override these
 * hooks, which by default do nothing or accept any input.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON Array result
 */
class TaskJSONArray extends RestTask {

    protected MLCallback callback;

    TaskJSONArray(MLCallback callback) {
        this.callback = callback;
    }

    @Override
    public void execute() {

        try {
            JSONArray array = requestJSONArray();
            try {
                this.validateResponse(array);
            } catch (MLException e) {
                onError(callback, e);
                return;
            }

            boolean failDone = false;
            int len = array.length();
            if (!validateBatchSize(len)) {
                throw MLExceptionHandler.batchResultSizeNotMatch();
            }

            try {
                for (int i = 0; i < len; i++) {
                    // Every entry must be a JSON object; a null or non-object entry raises a parse
                    // error for the whole reply.
                    JSONObject object = array.getJSONObject(i);
                    // Entries with an error key are skipped, but the loop goes on. The others
                    // still reach handleEachObject before the batch is reported as failed, and
                    // afterRequest then never runs.
                    if (object.has("error")) {
                        failDone = true;
                        continue;
                    }
                    handleEachObject(i, object);
                }
            } catch (JSONException e) {
                throw MLExceptionHandler.parseJsonError(e);
            }

            if (failDone) {
                onError(callback, MLExceptionHandler.batchFailed());
            } else {
                afterRequest(array);
            }

        } catch (MLException e) {
            onError(callback, e);

        }

    }

    void validateResponse(JSONArray jsonArray) throws MLException {

    }

    /**
     * The default accepts any length; an override that returns false fails the whole reply with a
     * size-mismatch error.
     */
    boolean validateBatchSize(int actualSize) {
        return true;
    }

    void handleEachObject(int i, JSONObject jsonObject) {

    }

    void afterRequest(JSONArray array) {

    }
}
