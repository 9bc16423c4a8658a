/*
 * Builds Commands that POST a query to restApiUrl's /classes/{className}/query endpoint.
 * constructFindAll pairs the request with a TaskQuery, and constructCount pairs it with a
 * TaskCount. Both throw on a null query or an empty class name before any request is built, and
 * both turn a JSON encoding failure into an MLExceptionHandler error.
 */
package com.dalvomex;

import android.text.TextUtils;

import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.Validator;

import org.json.JSONException;
import org.json.JSONObject;

class QueryCommandCreator {

  public static <T extends MLObject> Command constructFindAll(MLQuery<T> query, FindCallback<T> callback) {
    Validator.assertNotNull(query, "Query");
    if (TextUtils.isEmpty(query.getClassName())) {
      throw MLExceptionHandler.missingClassName();
    }

    String url = String.format("%s/classes/%s/query", DalvoMex.restApiUrl, query.getClassName());
    JSONObject params;
    try {
      params = query.toREST();
      // send the where condition as a string
      JSONObject condition = params.optJSONObject("where");
      // The where object is replaced by its JSON text, so {"a":1} is sent as the string
      // "{\"a\":1}". A query without where keeps no where field.
      if (condition != null) {
        params.put("where", condition.toString());
      }
    } catch (JSONException e) {
      throw MLExceptionHandler.encodeJsonError("query", e);
    }

    MLRequest request = new MLRequest.Builder()
            .url(url)
            .method(MLRequest.Method.POST)
            .body(MLRequest.Body.from(params))
            .headers(MLHeaders.defaultHeaders())
            .build();

    return Command.createCommand(request, new TaskQuery<T>(query, callback));
  }

  public static <T extends MLObject> Command constructCount(MLQuery<T> query, CountCallback callback) {
    Validator.assertNotNull(query, "Query");
    if (TextUtils.isEmpty(query.getClassName())) {
      throw MLExceptionHandler.missingClassName();
    }

    String url = String.format("%s/classes/%s/query", DalvoMex.restApiUrl, query.getClassName());
    JSONObject params;
    try {
      // This changes the caller's query, which keeps limit 0 after the count.
      if (query.getLimit() == -1) { // not get the full count, limit should be 0
        query.setLimit(0);
      }
      params = query.toREST();
      // send the where condition as a string
      JSONObject condition = params.optJSONObject("where");
      if (condition != null) {
        params.put("where", condition.toString());
      }
      // Apart from the limit, count is the only body field that differs from constructFindAll.
      params.put("count", 1);
    } catch (JSONException e) {
      throw MLExceptionHandler.encodeJsonError("query", e);
    }

    MLRequest request = new MLRequest.Builder()
            .url(url)
            .method(MLRequest.Method.POST)
            .body(MLRequest.Body.from(params))
            .headers(MLHeaders.defaultHeaders())
            .build();

    return Command.createCommand(request, new TaskCount(callback));
  }

}
