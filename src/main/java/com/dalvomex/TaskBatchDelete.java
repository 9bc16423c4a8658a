/*
 * Completes a batch delete. A response is valid only with one entry per object, each entry marks
 * the object at the same index as deleted, and success is then reported with a null result.
 */
package com.dalvomex;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class TaskBatchDelete<T extends MLObject> extends TaskJSONArray {

  private List<T> objects;

  TaskBatchDelete(List<T> objects, MLCallback callback) {
    super(callback);
    this.objects = objects;
  }

  @Override
  boolean validateBatchSize(int size) {
    return objects.size() == size;
  }

  @Override
  void handleEachObject(int index, JSONObject object) {
    objects.get(index).handleDeleteResult(true);
  }

  @Override
  @SuppressWarnings("unchecked")
  void afterRequest(JSONArray result) {
    onSuccess(callback, null);
  }

}
