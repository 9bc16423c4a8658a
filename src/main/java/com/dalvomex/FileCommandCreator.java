/*
 * Builds the commands that upload and download files; both deliver their callbacks on the main
 * handler.
 */
package com.dalvomex;

import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.Validator;

import java.util.Map;

class FileCommandCreator
{
  public static Command constructUpload(final MLFile file,int networkTimeout, SaveCallback doneCallback,
                                        ProgressCallback progressCallback)
  {
    Validator.assertNotNull(file, "File");

    // A file without a name is stored under the current time in milliseconds. The MIME type below
    // still uses the original, possibly null, name.
    String fileName = file.getName() == null ? ("" + System.currentTimeMillis()) : file.getName();

    String url = String.format("%s/files/%s", DalvoMex.fileApiUrl, fileName);

    Map<String, String> headers = MLHeaders.defaultHeaders();

    headers.put("Content-Type", MLUtils.getMimeType(file.getName(), file.getContentType()));

    MLRequest request = new MLRequest.Builder()
      .url(url)
      .method(MLRequest.Method.PUT)
      .headers(headers)
      .build();

    Command command = new Command(request, new TaskUploadFile(file, networkTimeout,doneCallback, progressCallback))
    {
      @Override
      protected boolean beforeExecute()
      {
        // This is checked when the command executes, not when it is built. A file with no unsaved
        // changes reports nulls straight to the callback and returns false, so the upload task
        // never starts.
        if (!file.isDirty())
        {
          if(doneCallback != null)
          {
            doneCallback.internalDone(null, null);
          }
          return false;
        }
        return true;
      }
    };

    command.callbackOnMainHandler();

    return command;
  }

  public static Command constructDownload(MLFile file, GetDataCallback dataCallback,
                                          ProgressCallback progressCallback)
  {
    Validator.assertNotNull(file, "File");


    // The request carries only the method; no URL or headers are set here.
    MLRequest request = new MLRequest.Builder().method(MLRequest.Method.GET).build();

    Command command = new Command(request, new TaskDownloadFile(file, dataCallback, progressCallback));

    command.callbackOnMainHandler();

    return command;
  }
}
