/*
 * Builds the command for a cloud function call: a POST to the functions path of the REST base URL,
 * with the parameters as its JSON body, run by a cloud task that reports to the callback.
 */
package com.dalvomex;

import com.dalvomex.utils.Validator;

import java.util.Map;

import org.json.JSONObject;

class CloudCommandCreator
{
  public static <T> Command constructCallFunction(String functionName, Map<String, ?> parameters, FunctionCallback<T> callback)
  {
    Validator.assertNotNull(functionName, "Function name");

    String url = String.format("%s/functions/%s", DalvoMex.restApiUrl, functionName);

    JSONObject jsonParams = null;
    // With null parameters the body is built from null; otherwise the map is encoded with the
    // no-objects strategy.
    if(parameters != null)
    {
      jsonParams = (JSONObject) MLEncoder.encode(parameters, NoObjectsEncodingStrategy.getInstance());
    }

    MLRequest request = new MLRequest.Builder()//
      .url(url)//
      .method(MLRequest.Method.POST)//
      .body(MLRequest.Body.from(jsonParams))//
      .headers(MLHeaders.defaultHeaders())//
      .build();
    return Command.createCommand(request, new TaskCloud<>(callback));
  }
}
