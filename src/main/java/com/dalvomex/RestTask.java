/*
 * Base for tasks that a Command runs. The Command is set with setCommand, and then execute, which
 * each subclass writes, calls one of the request helpers. Each helper runs command.request through
 * a new MLClient, parses the body as a String, JSONArray or JSONObject, and logs the exchange.
 * Results reach callbacks through onSuccess and onError, which both go through onFinish.
 */
package com.dalvomex;

import android.text.TextUtils;
import android.util.Log;

import com.dalvomex.exception.MLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class RestTask {

    private static final String TAG = "ML[RestTask]";

    /**
     * Must be set before execute when a request helper is used, since each helper reads
     * command.request.
     */
    protected Command command;

    public void setCommand(Command command) {
        this.command = command;
    }

    abstract void execute();

    /**
     * Does nothing unless a subclass overrides it.
     */
    void cancel() {

    }

    <T> void onFinish(final MLCallback<T> callback, final T result, final MLException e) {
        // A null callback drops the result silently.
        if (callback == null) {
            return;
        }
        // Without a command, the callback runs on the current thread; with one, command.callback
        // decides where the Runnable runs.
        if (command == null) {
            callback.internalDone(result, e);
        } else {
            command.callback(new Runnable() {
                @Override
                public void run() {
                    callback.internalDone(result, e);
                }
            });
        }
    }

    <T> void onSuccess(MLCallback<T> callback, T result) {
        onFinish(callback, result, null);
    }

    <T> void onError(MLCallback<T> callback, MLException e) {
        onFinish(callback, null, e);
    }


    protected String requestString() throws MLException {
        MLResponse response = MLClient.newClient().execute(command.request);
        try {
            String result = response.parseResponse(String.class);
            logRequest(command);
            logResponse(response.getStatusCode(), result);
            return result;
        } catch (JSONException e) {
            // Unlike the other two helpers, only the request is logged on a parse failure here.
            logRequest(command);
            // The JSONException becomes an MLException carrying its message; an MLException from
            // execute passes through untouched.
            throw new MLException("Unable to parse the response as String.\n" + e.getMessage());
        }
    }

    protected JSONArray requestJSONArray() throws MLException {
        MLResponse response = MLClient.newClient().execute(command.request);
        try {
            JSONArray result = response.parseResponse(JSONArray.class);
            logRequest(command);
            logResponse(response.getStatusCode(), result.toString());
            return result;
        } catch (JSONException e) {
            logRequest(command);
            logResponse(response.getStatusCode(), response.getResponseAsString());
            throw new MLException("Unable to parse the response as JSONArray.\n" + e.getMessage());
        }
    }

    protected JSONObject requestJSONObject() throws MLException {
        MLResponse response = MLClient.newClient().execute(command.request);
        try {
            JSONObject result = response.parseResponse(JSONObject.class);
            logRequest(command);
            logResponse(response.getStatusCode(), result.toString());
            return result;
        } catch (JSONException e) {
            logRequest(command);
            logResponse(response.getStatusCode(), response.getResponseAsString());
            throw new MLException("Unable to parse the response as JSONObject.\n" + e.getMessage());
        }
    }

    private void logResponse(int statusCode, String responseString) {
        // Logs only when DalvoMex.getLogLevel() is below Log.DEBUG; logRequest uses the same test.
        if (DalvoMex.getLogLevel() >= Log.DEBUG) {
            return;
        }
        MLLog.d(TAG, "Response Code:" + statusCode + "\n");
        MLLog.d(TAG, "Receive Response {\n");
        if (TextUtils.isEmpty(responseString)) {
            MLLog.d(TAG, "}");
        } else {
            // Bodies over 400 characters are cut, so a 1000-character body logs only its first 400
            // characters.
            if (responseString.length() > 400) {
                MLLog.d(TAG, "\n\tresponse=" + responseString.substring(0, 400));
                MLLog.d(TAG, "\n}");
            } else {
                MLLog.d(TAG, "\n\tresponse=" + responseString);
                MLLog.d(TAG, "\n}");
            }
        }
    }

    private void logRequest(Command command) {
        if (DalvoMex.getLogLevel() >= Log.DEBUG) {
            return;
        }
        MLRequest request = command.request;
        MLLog.d(TAG, "Send Request {\n");
        MLLog.d(TAG, "\turl=" + request.getUrl().toString());
        MLLog.d(TAG, "\n\tmethod=" + request.getMethodAsString());
        MLLog.d(TAG, "\n\tbody=" + request.getBodyAsString());
        MLLog.d(TAG, "\n}");
    }

}
