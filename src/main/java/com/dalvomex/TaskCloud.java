/*
 * Runs a cloud function call and delivers its reply to the callback, decoded where possible. The
 * reply text is first parsed as a JSON object and validated by the command. If it is not an
 * object, it is parsed again as a JSON array, and that path skips validateResult. Either way the
 * decoder's result is passed on, or the raw JSON when the decoder returns null.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * cloud function result, either a JSON object or a JSON array
 */
class TaskCloud<T> extends RestTask {

    private MLCallback<T> callback;

    TaskCloud(MLCallback<T> callback) {
        this.callback = callback;
    }

    @Override
    public void execute() {

        // Declared outside the try so the array fallback in the catch can re-parse the same text.
        String responseString = null;
        try {
            responseString = requestString();
            JSONObject jsonObject = new JSONObject(responseString);
            command.validateResult(jsonObject);
            Object result = MLDecoder.get().decode(jsonObject);
            if (result == null) {
                onSuccess(callback, (T) jsonObject);
            } else {
                onSuccess(callback, (T) result);
            }

        } catch (MLException e) {
            onError(callback, e);
        } catch (JSONException ignore) {
            // not a JSON object, try it as a JSON array
            try {
                JSONArray array = new JSONArray(responseString);
                Object result = MLDecoder.get().decode(array);
                if (result == null) {
                    onSuccess(callback, (T) array);
                } else {
                    onSuccess(callback, (T) result);
                }
            } catch (JSONException e) {
                onError(callback, new MLException(e));
            }
        }
    }
}
