/*
 * Each method only builds and returns a new exception; the caller throws it, as in throw
 * MLExceptionHandler.timeoutError(). MLException codes group causes: the batch errors share
 * INTERNAL_SERVER_ERROR, and the lookup, update and delete failures share OBJECT_NOT_FOUND, so
 * those can be told apart only by message.
 */
package com.dalvomex.exception;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the SDK's exceptions in one place. Misuse of the API and broken JSON give unchecked
 * exceptions, since they are thrown from methods that declare none; failed calls give MLException.
 */
public final class MLExceptionHandler {

    private MLExceptionHandler() {
    }

    /**
     * The JSONException is kept as the cause, and the key is named in the message.
     */
    public static RuntimeException encodeJsonError(String key, JSONException e) {
        return new IllegalArgumentException("Unable to encode \"" + key + "\" as JSON.", e);
    }

    public static RuntimeException parseJsonError(JSONException e) {
        return new IllegalStateException("Unable to parse the response as JSON.", e);
    }

    public static IllegalArgumentException missingClassName() {
        return new IllegalArgumentException("className must not be empty.");
    }

    public static IllegalArgumentException missingObjectId() {
        return new IllegalArgumentException("objectId must not be empty.");
    }

    /**
     * Only the message states the limit of 50; nothing here counts objects.
     */
    public static IllegalArgumentException batchOverflow() {
        return new IllegalArgumentException("A batch holds at most 50 objects.");
    }

    public static IllegalStateException appIdNotSetUp() {
        return new IllegalStateException(
                "Application id is missing: add meta-data com.dalvomex.APPLICATION_ID to AndroidManifest.xml.");
    }

    public static IllegalStateException clientKeyNotSetUp() {
        return new IllegalStateException(
                "Client key is missing: add meta-data com.dalvomex.CLIENT_KEY to AndroidManifest.xml.");
    }

    public static IllegalStateException contextNotInit() {
        return new IllegalStateException("DalvoMex is not initialized: call DalvoMex.initialize(context) first.");
    }

    public static IllegalStateException notAuthenticated() {
        return new IllegalStateException("The user is not authenticated.");
    }

    public static IllegalArgumentException removeUserName() {
        return new IllegalArgumentException("Can't remove the username key.");
    }

    public static IllegalStateException channelNotSetUp() {
        return new IllegalStateException("Channel is missing: add meta-data ml_channel to AndroidManifest.xml.");
    }

    public static MLException batchResultSizeNotMatch() {
        return new MLException(MLException.INTERNAL_SERVER_ERROR,
                "The size of the batch result does not match the size of the request.");
    }

    public static MLException batchFailed() {
        return new MLException(MLException.INTERNAL_SERVER_ERROR, "Batch operation failed.");
    }

    /**
     * Same code as batchFailed(), with the caller's message in place of the fixed one.
     */
    public static MLException batchFailed(String message) {
        return new MLException(MLException.INTERNAL_SERVER_ERROR, message);
    }

    public static MLException updateFailed() {
        return new MLException(MLException.OBJECT_NOT_FOUND, "Update failed: no object was updated.");
    }

    public static MLException deleteFailed() {
        return new MLException(MLException.OBJECT_NOT_FOUND, "Delete failed: no object was deleted.");
    }

    public static MLException notFound() {
        return new MLException(MLException.OBJECT_NOT_FOUND, "Object not found.");
    }

    public static MLException notFound(String name) {
        return new MLException(MLException.OBJECT_NOT_FOUND, name + " not found.");
    }

    /**
     * Returns a plain MLException with code TIMEOUT, not an MLTimeoutException, so catch it by
     * code, not by class.
     */
    public static MLException timeoutError() {
        return new MLException(MLException.TIMEOUT, "The request timed out.");
    }

    /**
     * Shares the TIMEOUT code with timeoutError; only the caller's message sets it apart.
     */
    public static MLException queryLocationTimeout(String message) {
        return new MLException(MLException.TIMEOUT, message);
    }

    /**
     * Reads a server error body {"errorCode", "errorMessage"}. Any other body becomes the message
     * of a CONNECTION_FAILED exception.
     */
    public static MLServerException apiError(String body) {
        // Trace: {"errorCode":101,"errorMessage":"bad"} gives code 101 and message "bad"; a
        // missing errorMessage gives "" and a non-numeric errorCode gives 0, as optString and
        // optInt default.
        try {
            JSONObject json = new JSONObject(body);
            // A JSON object without errorCode, such as {"error":"x"}, skips this branch and falls
            // through to the raw-body exception below.
            if (json.has("errorCode")) {
                return new MLServerException(json.optInt("errorCode"), json.optString("errorMessage"));
            }
        } catch (JSONException e) {
            // Not a JSON error body: fall through and keep the raw text.
        }
        // Reached for non-JSON text, a JSON array, or an object without errorCode; the body is
        // passed whole.
        return new MLServerException(body);
    }
}
