/*
 * Applies a metadata reply to the private file, then passes that same, now updated, file to the
 * callback.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

import org.json.JSONObject;

class TaskMetaData extends TaskJSONObject {
  private MLPrivateFile privateFile;

  TaskMetaData(MLPrivateFile privateFile, MLCallback callback) {
    super(callback);
    this.privateFile = privateFile;
  }

  @Override
  protected void handleResponse(JSONObject object) throws MLException {
    privateFile.handleGetMetaData(object);

    onSuccess(callback, privateFile);
  }
}
