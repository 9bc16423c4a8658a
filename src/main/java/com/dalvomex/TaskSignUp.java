/*
 * Applies a sign-up reply and the pending field operations to the user, then reports success with
 * no value.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

import java.util.Map;

import org.json.JSONObject;

class TaskSignUp extends TaskJSONObject {
  private MLUser user;
  private Map<String, FieldOperation> operationMap;

  TaskSignUp(MLUser user, Map<String, FieldOperation> operationMap, MLCallback callback) {
    super(callback);
    this.user = user;
    this.operationMap = operationMap;
  }

  @Override
  protected void handleResponse(JSONObject object) throws MLException {
    beforeSuccessCallback(object);

    user.handleSignUpResult(object, operationMap);
    onSuccess(callback, null);
  }

  /**
   * Empty hook that sees the raw reply before the user does; a subclass can abort the sign-up by
   * throwing.
   */
  protected void beforeSuccessCallback(JSONObject response) throws MLException {

  }
}
