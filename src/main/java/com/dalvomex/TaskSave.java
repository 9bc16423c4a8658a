/*
 * Sends a save request and validates the reply. The object then applies the validated result
 * together with the pending field operations, and success is reported with no value.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

import java.util.Map;

import org.json.JSONObject;

class TaskSave extends RestTask {
  private MLObject object;
  Map<String, FieldOperation> operationMap;
  private MLCallback callback;

  TaskSave(MLObject object, Map<String, FieldOperation> operationMap, MLCallback callback) {
    this.object = object;
    this.callback = callback;
    this.operationMap = operationMap;
  }

  @Override
  public void execute() {
    try {
      JSONObject response = requestJSONObject();

      JSONObject result = command.validateResult(response);
      if (object != null) {
        object.handleSaveResult(result, operationMap);
      }
      onSuccess(callback, null);
    } catch (MLException exception) {
      // On failure the object is told through afterSave before the callback sees the error. A null
      // object skips both object steps but still gets the callback.
      if (object != null) {
        object.afterSave(exception);
      }
      onError(callback, exception);
    }
  }
}
