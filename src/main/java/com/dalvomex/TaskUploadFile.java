/*
 * Uploads a public file's bytes by PUT on a shared three-thread pool and reports the outcome once
 * through onFinish. The constructor registers the task with MLFileManager and prepares the file
 * under the returned name. Every exit of uploadFile removes that name again. cancel only sets a
 * flag, which is checked before the upload, at each progress tick, and after it ends. A canceled
 * task never calls the callback. Progress percentages are posted to the worker thread.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.exception.MLServerException;
import com.dalvomex.utils.Source;
import com.dalvomex.utils.SourceHandle;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

class TaskUploadFile extends RestTask {
  /**
   * At most three uploads of this class run at once; further tasks wait in the pool's queue.
   */
  private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3);
  /**
   * Volatile because cancel runs on the caller's thread while the pool thread reads the flag.
   */
  private volatile boolean isCanceled;
  private MLFile file;
  private int timeout;
  private MLCallback callback;
  private ProgressCallback progressCallback;
  private String taskName;

  TaskUploadFile(MLFile file, int timeout, MLCallback callback, ProgressCallback progressCallback) {
    this.file = file;
    this.timeout = timeout;
    this.callback = callback;
    this.progressCallback = progressCallback;

    // The returned name keys both the file's prepared state and the later removeTask calls.
    taskName = MLFileManager.addTask(this);
    file.prepareUploadOrDownload(taskName);
  }

  @Override
  public void execute() {
    sExecutor.execute(new Runnable() {
      @Override
      public void run() {
        MLException exception = uploadFile();

        // After a cancel the result is dropped, so the callback is never called at all.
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
  }

  private boolean isCanceled() {
    return isCanceled;
  }

  /**
   * In-memory data takes precedence; only without it is the local file opened. A missing file
   * throws FileNotFoundException, which the upload reports as a server exception.
   */
  private InputStream getDataIS() throws FileNotFoundException {
    byte[] fileData = file.getData();
    if (fileData != null) {
      return new ByteArrayInputStream(fileData);
    }

    File localFile = file.getFile();
    return new FileInputStream(localFile);
  }

  private MLException uploadFile() {
    // Canceled before starting: the task is removed and null is returned, though the caller skips
    // the callback anyway.
    if (isCanceled()) {
      MLFileManager.removeTask(taskName);
      return null;
    }

    MLException exception = null;
    InputStream is = null;

    try {
      String mimeType = file.getMimeType();

      // A timeout of 0 or below becomes 15000, used for both connect and read.
      int timeout = this.timeout <= 0 ? 15000 : this.timeout;

      is = getDataIS();
      byte[] bytes = Source.fromURL(command.getRequest().getUrl().toString())
              .method("PUT")
              .headers(command.getRequest().getHeaders())
              .contentType(mimeType)
              .connectTimeout(timeout)
              .readTimeout(timeout)
              .upload(is, new SourceHandle.ProgressCallback() {
                @Override
                public boolean onProgress(final int percentDone) {
                  // Returning false stops the upload, and the task is removed at once.
                  if (isCanceled()) {
                    MLFileManager.removeTask(taskName);
                    return false;
                  }

                  if (TaskUploadFile.this.progressCallback != null) {
                    // Progress is posted to the worker thread, keeping the progress callback off
                    // the upload thread.
                    DalvoMex.workerThread.post(new Runnable() {
                      @Override
                      public void run() {
                        TaskUploadFile.this.progressCallback.internalDone(percentDone, null);
                      }
                    });
                  }

                  return true;
                }
              });

      // A null body becomes a server exception before any JSON parsing.
      if (bytes == null) {
        throw new MLServerException("The response is empty.");
      }

      JSONObject response = new JSONObject(new String(bytes));
      command.validateResult(response);
      file.handleFileUploadResult(response);
    } catch (JSONException e) {
      exception = new MLServerException(e);
    } catch (SocketTimeoutException e) {
      exception = MLExceptionHandler.timeoutError();
    } catch (IOException e) {
      exception = new MLServerException(e);
    } catch (MLException e) {
      exception = e;
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
        }
      }
      // Runs on every exit, success or failure, so the manager drops the task.
      MLFileManager.removeTask(taskName);
    }

    return exception;
  }
}
