/*
 * Sends a request and only checks that the reply validates: the callback gets success with no
 * value, or the error raised by the request or validation.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

import org.json.JSONObject;

class TaskSimpleWithoutReturnValue extends RestTask {
  private MLCallback callback;

  TaskSimpleWithoutReturnValue(MLCallback callback) {
    this.callback = callback;
  }

  @Override
  public void execute() {
    try {
      JSONObject response = requestJSONObject();
      command.validateResult(response);
      onSuccess(callback, null);
    } catch (MLException e) {
      onError(callback, e);
    }
  }
}
