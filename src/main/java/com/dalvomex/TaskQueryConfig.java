/*
 * Fetches the cloud config as a JSON array and builds an MLCloudConfig from it. A null or empty
 * array becomes a not-found error naming MLCloudConfig, and request failures go to onError.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;

import org.json.JSONArray;

class TaskQueryConfig extends RestTask {
  private MLCallback<MLCloudConfig> callback;

  TaskQueryConfig(MLCallback<MLCloudConfig> callback) {
    this.callback = callback;
  }

  @Override
  public void execute() {
    try {
      JSONArray array = requestJSONArray();
      if (array == null || array.length() == 0) {
        onError(callback, MLExceptionHandler.notFound("MLCloudConfig"));
        return;
      }

      MLCloudConfig config = new MLCloudConfig(array);
      onSuccess(callback, config);
    } catch (MLException e) {
      onError(callback, e);
    }
  }
}
