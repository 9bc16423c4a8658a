/*
 * Runs an MLRequest through MLClient and turns the response into a JSON object, a JSON array, a
 * string or nothing, turning failures into MLException. Each public method follows the same path:
 * get a response from a new client, check the status (requestJSONArray checks only for 404), parse
 * the body with parseResponse, and let Validator.validate turn an error payload into the exception
 * that is thrown. A JSONException from any parse step becomes a generic MLException that carries
 * its message. logRequest and logResponse print the exchange through MLLog.
 */
package com.dalvomex;

import android.text.TextUtils;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLUndefinedException;
import com.dalvomex.utils.Validator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state; each request gets a fresh client from MLClient.newClient().
 */
public class MLRestHandler {
    private static final String TAG = "ML[MLRestHandler]";

    /**
     * 请求json对象
     *
     * @throws com.dalvomex.exception.MLException
     */
    public JSONObject requestJSONObject(MLRequest request) throws MLException {

        // Declared before the try, so the JSONException handler can log the response preview.
        MLResponse response = null;
        try {
            response = MLClient.newClient().execute(request);
            // Even a 2xx body is passed to Validator.validate, so a successful status that carries
            // an error payload still throws.
            if (response.isSuccessful()) {
                JSONObject jsonObject = response.parseResponse(JSONObject.class);
                MLException exception = Validator.validate(jsonObject);
                if (exception != null) {
                    throw exception;
                }
                // Logging happens only after validation passes, so an error thrown just above
                // leaves the exchange unlogged.
                logRequest(request);
                logResponse(jsonObject.toString());
                return jsonObject;
            } else {
                String msg = response.getResponseAsString();
                logRequest(request);
                logResponse(msg);
                // The body is read as a JSON error and its code thrown.
                MLException exception = Validator.validate(response.parseResponse(JSONObject.class));
                // When validation finds no error code, MLUndefinedException is thrown, so a failed
                // status never returns normally.
                throw exception != null ? exception : new MLUndefinedException();
            }
        } catch (JSONException ex) {

            logRequest(request);
            logResponse(response.getResponseAsString());
            throw new MLException("Unable to parse the response as JSONObject.\n" + ex.getMessage());
        }
    }

    /**
     * 请求void
     *
     * @throws com.dalvomex.exception.MLException
     */
    public void requestVoid(MLRequest request) throws MLException {
        // A successful response is not parsed; only the request is logged and the body is ignored.
        MLResponse response = MLClient.newClient().execute(request);
        if (response.isSuccessful()) {
            logRequest(request);
        } else {
            try {
                // A failed status always ends in an exception: the validated error,
                // MLUndefinedException, or an MLException for an unparsable body.
                JSONObject jsonObject = response.parseResponse(JSONObject.class);
                MLException exception = Validator.validate(jsonObject);
                throw exception != null ? exception : new MLUndefinedException();
            } catch (JSONException ex) {
                logRequest(request);
                logResponse(response.getResponseAsString());
                throw new MLException("Unable to parse the response as JSONObject.\n" + ex.getMessage());
            }

        }
    }

    /**
     * 请求字符串
     *
     * @throws com.dalvomex.exception.MLException
     */
    public String requestString(MLRequest request) throws MLException {
        MLResponse response = MLClient.newClient().execute(request);
        try {
            if (response.isSuccessful()) {
                logRequest(request);
                logResponse(response.getResponseAsString());
                // Returns the whole decoded body; only the log shows the 200-byte preview.
                return response.parseResponse(String.class);
            } else {
                JSONObject jsonObject = response.parseResponse(JSONObject.class);
                MLException exception = Validator.validate(jsonObject);
                if (exception != null) {
                    throw exception;
                } else {
                    throw new MLUndefinedException();

                }
            }
        } catch (JSONException ex) {
            logRequest(request);
            logResponse(response.getResponseAsString());
            throw new MLException("Unable to parse the response as JSONObject.\n" + ex.getMessage());
        }
    }

    /**
     * 请求jsonArray
     *
     * @throws com.dalvomex.exception.MLException
     */
    public JSONArray requestJSONArray(MLRequest request) throws MLException {
        // There is no isSuccessful check here, so any status other than 404 is parsed as an array,
        // and an error object becomes its MLException inside parseResponse.
        MLResponse response = MLClient.newClient().execute(request);

        try {
            // A 404 means no data and yields null rather than an exception, so callers must handle
            // null.
            if (response.getStatusCode() == 404) {
                return null;
            } else {
                JSONArray jsonArray = response.parseResponse(JSONArray.class);
                logRequest(request);
                logResponse(jsonArray.toString());
                return jsonArray;
            }

        } catch (JSONException ex) {

            logRequest(request);
            logResponse(response.getResponseAsString());

            throw new MLException("Unable to parse the response as JSONArray.\n" + ex.getMessage());
        }
    }


    private void logResponse(String responseAsString) {
        // Logging runs only at levels below LOG_LEVEL_DEBUG.
        if (DalvoMex.getLogLevel() >= DalvoMex.LOG_LEVEL_DEBUG)
            return;
        MLLog.d(TAG, "Receive Response {\n");
        if (TextUtils.isEmpty(responseAsString)) {
            MLLog.d(TAG, "}");
        } else {
            // Cuts the text to 400 characters; previews from getResponseAsString are already at
            // most 200 bytes, so longer inputs come from the toString of parsed JSON.
            if (responseAsString.length() > 400) {
                MLLog.d(TAG, "\n\tresponse=" + responseAsString.substring(0, 400));
                MLLog.d(TAG, "\n}");
            } else {
                MLLog.d(TAG, "\n\tresponse=" + responseAsString);
                MLLog.d(TAG, "\n}");
            }
        }
    }

    private void logRequest(MLRequest request) {
        if (DalvoMex.getLogLevel() >= DalvoMex.LOG_LEVEL_DEBUG)
            return;
        MLLog.d(TAG, "Send Request {\n");
        // Requires the request to have a URL; for a request without a body, getBodyAsString
        // returns null and the line prints "body=null".
        MLLog.d(TAG, "\turl=" + request.getUrl().toString());
        MLLog.d(TAG, "\n\tmethod=" + request.getMethodAsString());
        MLLog.d(TAG, "\n\tbody=" + request.getBodyAsString());
        MLLog.d(TAG, "\n}");
    }
}
