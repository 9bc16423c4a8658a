/*
 * Sends a batch private-file delete. When is_all_deleted is true, it marks every file as deleted
 * and reports success. Otherwise it marks only the files whose getRemotePathWithSlash equals a
 * string in deleted_paths, then reports batchFailed, so a partial success still ends in onError.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TaskBatchDeletePrivateFile extends RestTask {

  private List<MLPrivateFile> files;
  private MLCallback<Void> callback;

  TaskBatchDeletePrivateFile(List<MLPrivateFile> files, MLCallback<Void> callback) {
    this.callback = callback;
    this.files = files;
  }

  @Override
  public void execute() {
    try {
      JSONObject result = requestJSONObject();
      command.validateResult(result);
      if (result.getBoolean("is_all_deleted")) {
        for (MLPrivateFile file : files) {
          file.handleDeleteResult(new JSONObject());
        }
        onSuccess(callback, null);
      } else {
        JSONArray successArray = result.getJSONArray("deleted_paths");
        int length = successArray.length();
        for (int i = 0; i < length; i++) {
          Object item = successArray.get(i);
          // Non-string entries are skipped, and one path marks every file that has that path.
          if (item instanceof String) {
            for (MLPrivateFile file : files) {
              if (item.equals(file.getRemotePathWithSlash())) {
                file.handleDeleteResult(new JSONObject());
              }
            }
          }
        }
        onError(callback, MLExceptionHandler.batchFailed());
      }
    } catch (MLException e) {
      onError(callback, e);
    } catch (JSONException e) {
      // A malformed reply is thrown to the caller of execute instead of reaching the callback.
      throw MLExceptionHandler.parseJsonError(e);
    }
  }
}
