/*
 * Applies a move reply to the target file, handing it the source as well, then reports success
 * with no value. With no target the reply is ignored, but the callback still succeeds.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

import org.json.JSONObject;

class TaskMoveFile extends TaskJSONObject {
  private MLPrivateFile src, target;

  TaskMoveFile(MLPrivateFile src, MLPrivateFile target, MLCallback callback) {
    super(callback);
    this.src = src;
    this.target = target;
  }

  @Override
  protected void handleResponse(JSONObject jsonObject) throws MLException {
    if (target != null) {
      target.handleMoveFileResult(src, jsonObject);
    }

    onSuccess(callback, null);
  }
}
