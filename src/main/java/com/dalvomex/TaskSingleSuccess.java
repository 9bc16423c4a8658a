/*
 * Sends a request whose reply must confirm success through a flag or a count, and reports either
 * success with no value or an error.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLUndefinedException;

import org.json.JSONObject;

class TaskSingleSuccess extends RestTask {
  private MLCallback callback;

  TaskSingleSuccess(MLCallback callback) {
    this.callback = callback;
  }

  @Override
  public void execute() {
    try {
      JSONObject response = requestJSONObject();
      command.validateResult(response);

      // The "success" key wins when present, and only when it is absent is "number" checked
      // against 1. For example, {"success":false} and {"number":2} both fall through to the
      // undefined exception and reach onError.
      if (response.has("success")) {
        if (response.optBoolean("success")) {
          onSuccess(callback, null);
          return;
        }
      } else if (response.has("number")) {
        if (response.optInt("number") == 1) {
          onSuccess(callback, null);
          return;
        }
      }

      throw new MLUndefinedException();
    } catch (MLException exception) {
      onError(callback, exception);
    }
  }
}
