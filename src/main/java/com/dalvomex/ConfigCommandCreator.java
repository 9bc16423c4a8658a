/*
 * Builds the command that fetches config values: a POST to the config-keys path whose JSON body
 * names the application id, the current installation id and, optionally, the requested keys, run
 * by a config query task.
 */
package com.dalvomex;

import com.dalvomex.exception.MLExceptionHandler;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ConfigCommandCreator
{
  public static Command constructFindConfigs(Collection<String> keys, ConfigCallback configCallback)
  {
    String url = String.format("%s/%s", DalvoMex.restApiUrl,"cconfigs/keys");
    JSONObject jsonObject = new JSONObject();
    try
    {
      jsonObject.put("appId", DalvoMex.getApplicationId());
    }
    catch (JSONException e)
    {
      // Each put failure is rethrown as an encoding error that names the field that failed.
      throw MLExceptionHandler.encodeJsonError("appId", e);
    }
    String installId = MLInstallation.getCurrentInstallationId();
    try
    {
      jsonObject.put("installId", installId);
    }
    catch (JSONException e)
    {
      throw MLExceptionHandler.encodeJsonError("installId", e);
    }
    // A null or empty key collection leaves the keys field out entirely.
    if (null != keys && keys.size() > 0)
    {
      try
      {
        jsonObject.put("keys", new JSONArray(keys));
      }
      catch (JSONException e)
      {
        throw MLExceptionHandler.encodeJsonError("keys", e);
      }
    }
    MLRequest request = new MLRequest.Builder()
            .url(url)
            .method(MLRequest.Method.POST)
            .body(MLRequest.Body.from(jsonObject))
            .headers(MLHeaders.defaultHeaders())
            .build();
    return new Command(request, new TaskQueryConfig(configCallback));
  }
}
