/*
 * Reads the coin count from the reply and passes it to the callback; a missing "coin" field yields
 * 0.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

import org.json.JSONObject;

class TaskRechargeCoin extends TaskJSONObject {

  TaskRechargeCoin(MLCallback<Integer> callback) {
    super(callback);
  }

  @Override
  protected void handleResponse(JSONObject object) throws MLException {
    int coin = object.optInt("coin");
    onSuccess(callback, coin);
  }
}
