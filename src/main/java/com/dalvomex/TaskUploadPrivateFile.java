/*
 * Uploads a private file by PUT on a shared three-thread pool, adding an MD5 hash to the request
 * URL, and reports the result once through onFinish. The constructor registers the task with
 * MLPrivateFileManager and prepares the file under that name. The finally block removes the task
 * on every exit. Cancellation sets a volatile flag that is checked before the upload, at each
 * progress tick, and after the upload ends. Any held connection is also disconnected.
 */
package com.dalvomex;

import android.text.TextUtils;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.exception.MLServerException;
import com.dalvomex.utils.Md5;
import com.dalvomex.utils.Source;
import com.dalvomex.utils.SourceHandle;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

class TaskUploadPrivateFile extends RestTask {
  /**
   * Limits this class to three concurrent uploads; later tasks queue.
   */
  private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3);
  private volatile boolean isCanceled;
  private MLPrivateFile file;
  private int timeout;
  private MLCallback callback;
  private ProgressCallback progressCallback;
  private String taskName;
  private HttpURLConnection connection;

  TaskUploadPrivateFile(MLPrivateFile file, int timeout, MLCallback callback, ProgressCallback progressCallback) {
    this.file = file;
    this.timeout = timeout;
    this.callback = callback;
    this.progressCallback = progressCallback;

    taskName = MLPrivateFileManager.addTask(this);
    file.prepareUploadOrDownload(taskName);
  }

  @Override
  public void execute() {
    sExecutor.execute(new Runnable() {
      @Override
      public void run() {
        MLException exception = uploadPrivateFile();

        if (isCanceled()) {
          return;
        }

        onFinish(callback, null, exception);
      }
    });
  }

  @Override
  void cancel() {
    isCanceled = true;
    // When a connection is held, it is disconnected and dropped, so a repeated cancel skips this
    // step.
    if (connection != null) {
      connection.disconnect();
      connection = null;
    }
  }

  private boolean isCanceled() {
    return isCanceled;
  }

  private MLException uploadPrivateFile() {
    if (isCanceled()) {
      MLPrivateFileManager.removeTask(taskName);
      return null;
    }

    MLException exception = null;
    InputStream is = null;

    try {
      // A timeout of 0 or below becomes 15000, used for both read and connect.
      int timeout = this.timeout > 0 ? this.timeout : 15000;

      String uri = command.getRequest().getUrl().toString();
      String md5;
      // A hash already on the file is reused; otherwise the local file is opened and digested.
      if (!TextUtils.isEmpty(file.getHash())) {
        md5 = file.getHash();
      } else {
        is = new FileInputStream(file.getLocalPath());
        md5 = Md5.encode(is);
      }
      // The digest goes on the URL as an extra hash query parameter.
      uri += "&hash=" + md5;

      is = new FileInputStream(file.getLocalPath());
      byte[] bytes = Source.fromURL(uri)
              .method("PUT")
              .readTimeout(timeout)
              .connectTimeout(timeout)
              .headers(command.getRequest().getHeaders())
              .contentType(file.getMimeType())
              .upload(is, new SourceHandle.ProgressCallback() {
                @Override
                public boolean onProgress(final int percentDone) {
                  // Returning false stops the upload.
                  if (isCanceled()) {
                    // On cancel, the task is removed here as well and the upload is halted.
                    MLPrivateFileManager.removeTask(taskName);
                    return false;
                  }

                  if (TaskUploadPrivateFile.this.progressCallback != null) {
                    // Percentages are delivered on the worker thread, not the upload thread.
                    DalvoMex.workerThread.post(new Runnable() {
                      @Override
                      public void run() {
                        TaskUploadPrivateFile.this.progressCallback.internalDone(percentDone, null);
                      }
                    });
                  }
                  return true;
                }
              });
      if (bytes == null) {
        throw new MLServerException("Response is empty.");
      }
      JSONObject jsonObject = new JSONObject(new String(bytes));
      // The validated object, rather than the raw reply, is what the file receives.
      jsonObject = command.validateResult(jsonObject);
      file.handleFileUploadResult(jsonObject);
    } catch (JSONException e) {
      exception = new MLServerException(e);
    } catch (SocketTimeoutException e) {
      // This catch must stay ahead of IOException, or timeouts would be reported as generic server
      // errors.
      exception = MLExceptionHandler.timeoutError();
    } catch (IOException e) {
      exception = new MLServerException(e);
    } catch (MLException e) {
      exception = e;
    }finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
        }
      }
      // Releases any held connection, whether the upload succeeded or failed.
      if (connection != null) {
        connection.disconnect();
      }
      // Runs on every path.
      MLPrivateFileManager.removeTask(taskName);
    }

    return exception;
  }
}
