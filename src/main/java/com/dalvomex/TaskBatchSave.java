/*
 * Saves a list of objects in one request and matches the returned JSON array to them by index, so
 * entry i belongs to objects.get(i) and operations.get(i). Entries that are null or carry an
 * errorCode are skipped and mark the batch as failed. The others are applied to their objects
 * through handleSaveResult. The callback then gets either success with no value or one
 * batch-failed exception holding the whole reply.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Save list of Objects
 */
class TaskBatchSave extends RestTask {

    public static final String TAG = "ML[TaskBatchSave]";

    private List<? extends MLObject> objects;
    private List<Map<String, FieldOperation>> operations;
    private MLCallback callback;

    TaskBatchSave(List<? extends MLObject> objects,
                  List<Map<String, FieldOperation>> operations,
                  MLCallback callback) {
        this.objects = objects;
        this.operations = operations;
        this.callback = callback;
    }

    @Override
    public void execute() {

        try {
            JSONArray array = requestJSONArray();
            int expectedSize = objects.size();
            int actualSize = array.length();
            // Matching by index only holds with one entry per object; sending 3 objects and
            // getting 2 entries aborts before any object is updated.
            if (expectedSize != actualSize) {
                MLLog.d("Expected size is " + expectedSize + ", actual size is " + actualSize);
                throw MLExceptionHandler.batchResultSizeNotMatch();
            }

            boolean failDone = false;
            for (int i = 0; i < actualSize; i++) {
                MLObject objectEntity = objects.get(i);
                if (array.isNull(i)) {
                    failDone = true;
                    continue;
                }
                JSONObject object = array.getJSONObject(i);
                if(object.has("errorCode")) {
                    failDone = true;
                    continue;
                }
                // Successful entries are applied even when other entries failed, so a partly
                // failed batch still updates the objects that were saved.
                objectEntity.handleSaveResult(object, operations.get(i));
            }

            if (callback != null) {
                if (failDone) {
                    // The full array, failed and saved entries alike, is wrapped as {"errors":
                    // [...]} so the caller can tell which positions failed.
                    JSONObject errorObject = new JSONObject();
                    errorObject.put("errors", array);
                    MLException exception = MLExceptionHandler.batchFailed(errorObject.toString());
                    onError(callback, exception);
                } else {
                    onSuccess(callback, null);
                }
            }
        } catch (MLException e) {
            onError(callback, e);
        } catch (JSONException e) {
            throw MLExceptionHandler.parseJsonError(e);
        }
    }
}
