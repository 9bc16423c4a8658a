/*
 * Runs a find query under its cache policy, reading stored results, the network, or both in the
 * order the policy sets. Cached text and network replies both become object lists through
 * convertFindResponse, and every outcome reaches a callback through onFinish, onSuccess or
 * onError. The query carries state across these calls: startQuery runs first, endQuery after the
 * request, and endParse after conversion. setResult stores a good reply, and the abandon flags
 * decide whether a failed or missing read clears the stored one.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TaskQuery<T extends MLObject> extends RestTask {
  private static final String TAG = "ML[TaskQuery]";
  private MLQuery<T> query;
  private MLCallback<List<T>> callback;

  TaskQuery(MLQuery<T> query, MLCallback<List<T>> callback) {
    this.query = query;
    this.callback = callback;
  }

  @Override
  public void execute() {
    query.startQuery();

    switch (query.getCachePolicy()) {
      case CACHE_ONLY:
        queryFromCache(query, callback, true);
        break;
      case CACHE_ELSE_NETWORK:
        // A cache miss arrives here as null objects with no error, and an empty cached list looks
        // the same. Both fall through to the network, as does a failed cache read.
        FindCallback<T> findCallback = new FindCallback<T>() {
          @Override
          public void done(List<T> objects, MLException exception) {
            if (exception == null && objects != null && objects.size() > 0) {
              TaskQuery.this.callback.internalDone(objects, null);
            } else {//from network
              queryFromNetwork(TaskQuery.this.query, TaskQuery.this.callback, command, true);
            }
          }
        };
        queryFromCache(query, findCallback, false);
        break;
      case CACHE_THEN_NETWORK:
        // The callback can fire twice here: first with the cached list, or null on a miss, then
        // with the network result.
        queryFromCache(query, callback, false);
        queryFromNetwork(query, callback, command, true);
        break;
      case NETWORK_ELSE_CACHE:
        // The network result reaches the callback on success; a failure loads the cache instead.
        queryFromNetwork(query, new FindCallback<T>() {
          @Override
          public void done(List<T> objects, MLException exception) {
            if (exception == null) {
              onFinish(TaskQuery.this.callback, objects, exception);
            } else {
              queryFromCache(TaskQuery.this.query, TaskQuery.this.callback, true);
            }
          }
        }, command, false);
        break;
      case NETWORK_ONLY:
      case IGNORE_CACHE:
        // IGNORE_CACHE takes the same plain network path as NETWORK_ONLY.
        queryFromNetwork(query, callback, command, true);
        break;
    }
  }

  private List<T> convertFindResponse(MLQuery<T> query, JSONArray array) throws JSONException {
    if (array == null) {
      MLLog.d(TAG,
              "Nothing found in the response.");
      return null;
    }

    List<T> foundObjects = new ArrayList<>();

    int size = array.length();
    // A null or empty select list passes true to fromJSON; selecting, for example, two keys passes
    // false for every object.
    boolean selectAllKeys = query.getSelectKeys() == null || query.getSelectKeys().size() <= 0;
    for (int i = 0; i < size; ++i) {
      T object = (T)MLObject.fromJSON(array.getJSONObject(i), query.getClassName(), selectAllKeys);

      foundObjects.add(object);

      // For a relation query, each found object is also registered as known on that relation.
      MLQuery.RelationConstraint constraint = query.getRelatedTo();
      if (constraint != null) {
        constraint.getRelation().addKnownObject(object);
      }
    }

    return foundObjects;
  }

  private void queryFromCache(MLQuery<T> query, MLCallback<List<T>> callback, boolean abandonLastResult) {
    String result = query.loadFromCache();
    // A cache hit always clears the stored result. A miss clears it only when abandonLastResult is
    // set.
    if (abandonLastResult || result != null) {
      query.setResult(null);
    }

    if (result == null) {
      // No cached text means the callback gets a null list and a null error.
      onFinish(callback, null, null);
      return;
    }

    try {
      JSONObject jsonResult = new JSONObject(result);
      JSONArray array = jsonResult.getJSONArray("results");
      onFinish(callback, convertFindResponse(query, array), null);
    } catch (JSONException e) {
      // Malformed cached JSON is rethrown rather than passed to the callback.
      throw MLExceptionHandler.parseJsonError(e);
    }
  }

  /**
   * Failures go to the given callback.
   */
  private void queryFromNetwork(MLQuery<T> query, MLCallback<List<T>> callback, Command command, boolean abandonOldResult) {
    try {
      JSONObject response = requestJSONObject();
      query.endQuery();

      JSONObject result;
      try {
        // A rejected reply is reported through onFinish and returns here, so the outer catch never
        // calls onError for it as well.
        result = command.validateResult(response);
      } catch (MLException exception) {
        if (abandonOldResult) {
          query.setResult(null);
        }
        onFinish(callback, null, exception);
        return;
      }

      // The reply is stored before the callback check, so a null callback still updates the
      // query's result.
      query.setResult(response);
      if (callback == null) {
        return;
      }

      JSONArray array = result.optJSONArray("results");
      // A missing or empty results array counts as not found and lands in the catch below. Under
      // NETWORK_ELSE_CACHE, that error triggers the cache fallback.
      if (array == null || array.length() == 0) {
        throw MLExceptionHandler.notFound();
      }
      List<T> foundObjects = convertFindResponse(query, array);

      query.endParse();
      onSuccess(callback, foundObjects);
    } catch (MLException exception) {
      if (abandonOldResult) {
        query.setResult(null);
      }
      onError(callback, exception);
    } catch (JSONException e) {
      throw MLExceptionHandler.parseJsonError(e);
    }
  }
}
