/*
 * Downloads a private file from the file server to local storage and reports its absolute path.
 * execute runs the transfer on a pooled thread. It opens an HttpURLConnection with the command's
 * URL and headers and turns an error response into a server exception. Otherwise it streams the
 * body to a target file, posts progress to the worker thread and records the Content-Type. cancel
 * sets a flag that is checked between reads and disconnects the live connection.
 */
package com.dalvomex;

import android.text.TextUtils;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.exception.MLServerException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * download private file from file server
 */
class TaskDownloadPrivateFile extends RestTask {

    /**
     * Pool of three threads shared by all private downloads; extra tasks wait in its queue.
     */
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3);

    private MLPrivateFile file;
    private MLCallback<String> callback;
    private ProgressCallback progressCallback;
    private String taskName;
    private volatile boolean isCancel;
    /**
     * Volatile so cancel, on whatever thread calls it, sees the connection the pool thread opened.
     */
    private volatile HttpURLConnection connection;
    private String absolutePath;
    private String downloadDirectory;

    TaskDownloadPrivateFile(MLPrivateFile file, String downloadDirectory, String absolutePath, MLCallback<String> callback, ProgressCallback progressCallback) {
        this.file = file;
        this.downloadDirectory = downloadDirectory;
        this.callback = callback;
        this.progressCallback = progressCallback;
        this.taskName = MLPrivateFileManager.addTask(this);
        this.file.prepareUploadOrDownload(taskName);
        this.absolutePath = absolutePath;
    }

    @Override
    public void execute() {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String absoluteFilePath = downloadPrivateFile();
                    if (isCanceled()) {
                        return;
                    }
                    file.handleFileDownloadResult(absoluteFilePath);
                    onSuccess(callback, absoluteFilePath);
                } catch (MLException e) {
                    onError(callback, e);
                }
            }
        });
    }

    @Override
    void cancel() {
        isCancel = true;
        // Disconnecting makes a blocked read fail, so cancel stops the transfer instead of only
        // flagging it. The field is left set, as the pool thread may still be using it.
        HttpURLConnection connection = this.connection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    private boolean isCanceled() {
        return isCancel;
    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links. The separator
     * appended to the base keeps a sibling such as /data/files2 from passing as inside
     * /data/files. A remote path like ../x resolves outside and raises an IOException, which is
     * reported as a server exception.
     */
    private static void ensureInsideDirectory(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (!target.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Remote path resolves outside of the download directory");
        }
    }

    private String downloadPrivateFile() throws MLException {
        // A task cancelled before it starts unregisters itself and yields null, which run then
        // discards.
        if (isCanceled()) {
            MLPrivateFileManager.removeTask(taskName);
            return null;
        }

        // file handle
        OutputStream fileOutputStream = null;
        try {
            // Stored in the field rather than a local so cancel can disconnect it.
            connection = (HttpURLConnection) new URL(command.getRequest().getUrl().toString()).openConnection();
            connection.setConnectTimeout(15 * 1000);
            connection.setReadTimeout(15 * 1000);

            // request header
            for (Map.Entry<String, String> entry : command.getRequest().getHeaders().entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }

            // error; the error stream is there only once the response code has been read
            connection.getResponseCode();
            InputStream errorStream = connection.getErrorStream();
            if (errorStream != null) {
                byte[] data = new byte[1024];
                int len = 0;
                StringBuilder error = new StringBuilder();
                // The error body is read in 1024-byte chunks and decoded with the platform
                // charset. A cancel mid-read unregisters the task and returns null instead of
                // raising.
                while ((len = errorStream.read(data)) > 0) {
                    if (isCanceled()) {
                        MLPrivateFileManager.removeTask(taskName);
                        return null;
                    }

                    error.append(new String(data, 0, len));
                }
                if (!isCanceled()) {
                    MLServerException exception = MLExceptionHandler.apiError(error.toString());
                    // getResponseCode returns the status already read, so the exception carries
                    // the code, for example 404, along with the server's message.
                    exception.setHttpStatusCode(connection.getResponseCode());
                    throw exception;
                }
                MLPrivateFileManager.removeTask(taskName);
                return null;
            }

            // success
            InputStream inputStream = connection.getInputStream();
            File localFile = null;
            // An explicit absolutePath wins. Otherwise the remote path goes under
            // downloadDirectory when one is given, else under the private files directory. For
            // example, docs/a.txt under /sdcard/dl becomes /sdcard/dl/docs/a.txt.
            if (absolutePath != null) {
                localFile = new File(absolutePath);
            } else if (downloadDirectory == null) {
                File handle = MLPrivateFile.getFilesHandle().getFile();
                localFile = new File(handle, this.file.getRemotePath());
                ensureInsideDirectory(new File(handle, "."), localFile);
            } else {
                localFile = new File(downloadDirectory, this.file.getRemotePath());
                ensureInsideDirectory(new File(downloadDirectory, "."), localFile);
            }
            // Missing parent folders, such as docs for docs/a.txt, are created so the output
            // stream can open the file there.
            File dir = localFile.getParentFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // get file length
            int fileLength = connection.getHeaderFieldInt("Content-Length", 0);

            // write file
            fileOutputStream = new FileOutputStream(localFile);
            byte[] data = new byte[4098];
            long total = 0;
            int count;
            // A cancel between reads stops writing and returns null, and the finally block still
            // closes the output, disconnects and unregisters the task.
            while ((count = inputStream.read(data)) > 0) {
                if (isCanceled()) {
                    inputStream.close();
                    return null;
                }

                total += count;
                if (fileLength > 0 && progressCallback != null) {
                    // Computed in float and truncated, so 3000 of 8192 bytes gives 36.
                    final int percentDone = (int) ((total * 100f) / fileLength);
                    DalvoMex.workerThread.post(new Runnable() {
                        @Override
                        public void run() {
                            progressCallback.internalDone(percentDone, null);
                        }
                    });
                }

                // write to disk file
                fileOutputStream.write(data, 0, count);
            }

            // set the content type
            String type = connection.getHeaderField("Content-Type");

            // The type is set only when the server sent a non-empty value; otherwise the file
            // keeps whatever type it had.
            if (!TextUtils.isEmpty(type)) {
                this.file.setContentType(type);
            }

            return localFile.getAbsolutePath();

        } catch (SocketTimeoutException e) {
            throw MLExceptionHandler.timeoutError();
        } catch (IOException e) {
            throw new MLServerException(e);
        } finally {
            // Runs on every exit from the try, including cancellation returns, so the output is
            // closed, the connection released and the task unregistered.
            if(fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ignore) {

                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            MLPrivateFileManager.removeTask(taskName);
        }
    }
}
