/*
 * Handles the reply to a batch move of private files. After the command validates the JSON object,
 * a true is_all_completed flag reports success with no value. Any other reply passes the
 * completed_paths array and a batch-failed exception to onFinish, so the caller learns which moves
 * went through.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * batch move private file result callback
 */
class TaskBatchMovePrivateFile extends RestTask {

    private MLCallback<JSONArray> callback;

    TaskBatchMovePrivateFile(MLCallback<JSONArray> callback) {
        this.callback = callback;
    }

    @Override
    public void execute() {
        try {
            JSONObject object = requestJSONObject();
            command.validateResult(object);

            // if request successfully
            boolean isAllCompleted = object.getBoolean("is_all_completed");
            // completed_paths is read before the flag is checked, so a reply without that array
            // ends as a JSON parse error even when every move completed.
            JSONArray completedPaths = object.getJSONArray("completed_paths");
            if (isAllCompleted) {
                onSuccess(callback, null);
                return;
            }

            onFinish(callback, completedPaths, MLExceptionHandler.batchFailed());

        } catch (MLException e) {
            onError(callback, e);
        } catch (JSONException e) {
            throw MLExceptionHandler.parseJsonError(e);
        }
    }
}
