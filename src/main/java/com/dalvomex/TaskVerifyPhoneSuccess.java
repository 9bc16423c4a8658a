/*
 * Reads the verify-phone reply and reports to the callback: a true "success" field, or a "number"
 * of 1 (which also marks the current user's phone as verified), counts as success, and any other
 * reply or any failure while requesting or validating reaches the callback as an error.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLUndefinedException;

import org.json.JSONObject;

class TaskVerifyPhoneSuccess extends RestTask {

    private MLCallback callback;

    TaskVerifyPhoneSuccess(MLCallback callback) {
        this.callback = callback;
    }

    @Override
    public void execute() {

        try {
            JSONObject json = requestJSONObject();
            command.validateResult(json);
            // A reply carrying "success" is judged on that field alone; a false value skips the
            // "number" check and ends as an error.
            if (json.has("success")) {
                if (json.optBoolean("success")) {
                    onSuccess(callback, null);
                    return;
                }
            } else if (json.has("number")) {
                if (json.optInt("number") == 1) {
                    MLUser currentUser = MLUser.getCurrentUser();
                    if (currentUser != null) {
                        currentUser.updateVerifyPhoneState(true);
                    }
                    onSuccess(callback, null);
                    return;
                }
            }

            throw new MLUndefinedException();
        } catch (MLException e) {
            onError(callback, e);
        }
    }

}
