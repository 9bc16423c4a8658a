/*
 * Handles a login reply. An overridable hook sees the raw JSON first. The user then builds the
 * logged-in result from the reply and the pending field operations, and that result goes to the
 * callback.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

import java.util.Map;

import org.json.JSONObject;

class TaskLogIn extends TaskJSONObject {
  protected MLUser newUser;
  private Map<String, FieldOperation> operationMap;

  TaskLogIn(MLUser newUser, Map<String, FieldOperation> operationMap, MLCallback callback) {
    super(callback);
    this.newUser = newUser;
    this.operationMap = operationMap;
  }

  @Override
  protected void handleResponse(JSONObject jsonObject) throws MLException {
    beforeSuccessCallback(jsonObject);

    MLUser user = newUser.handleLoginResult(jsonObject, operationMap);
    // When the parsed user came back without a session token, the token already held by newUser is
    // copied onto it and the user is saved as current.
    if (newUser != null && newUser.getSessionToken() != null && user != null && user.getSessionToken() == null) {
      user.setSessionToken(newUser.getSessionToken());
      user.saveCurrentUser();
    }

    onSuccess(callback, user);
  }

  /**
   * Empty by default; a subclass can check the response here and abort the login by throwing.
   */
  protected void beforeSuccessCallback(JSONObject response) throws MLException {
  }
}
