/*
 * Downloads a public file, serving it from local copies when it can. execute first tries the cache
 * copy, then the files copy, and posts any non-empty one to the worker thread as the result.
 * Otherwise a pooled thread streams the URL into memory and into both local copies at once,
 * posting progress to the worker thread. It then hands the bytes to the file and the callback
 * unless cancel was called meanwhile. The task registers with the file manager on construction and
 * is removed on a cache hit or after a transfer attempt.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLServerException;
import com.dalvomex.utils.Source;
import com.dalvomex.utils.SourceHandle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Download File from Server
 */
class TaskDownloadFile extends RestTask {

    /**
     * Shared by every download of this class, so at most three run at once and the rest queue.
     */
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3);

    private MLFile file;
    private MLCallback<byte[]> callback;
    private ProgressCallback progressCallback;
    private String taskName;
    /**
     * Volatile so a cancel set on one thread is seen by the pool thread that checks it.
     */
    private volatile boolean isCanceled;

    TaskDownloadFile(MLFile file, MLCallback<byte[]> callback, ProgressCallback progressCallback) {
        this.file = file;
        this.callback = callback;
        this.progressCallback = progressCallback;
        this.taskName = MLFileManager.addTask(this);
        this.file.prepareUploadOrDownload(taskName);
    }

    @Override
    public void execute() {
        final byte[] cacheData = getCacheData();
        if(cacheData != null) {
            MLFileManager.removeTask(taskName);
            DalvoMex.workerThread.post(new Runnable() {
                @Override
                public void run() {
                    onSuccess(callback, cacheData);
                }
            });
            return;
        }
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] data = downloadFile(file.getUrl());
                    // A cancel that arrives during the transfer drops the result, so neither the
                    // file nor the callback hears of it.
                    if(isCanceled()) {
                        return;
                    }
                    file.handleFileDownloadResult(data);
                    onSuccess(callback, data);

                } catch (MLException e) {
                    onError(callback, e);
                }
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
     * An empty array counts as no cache, so a zero-length local copy leads to a fresh download.
     */
    private byte[] getCacheData() {
        byte[] data = file.getFileCacheHandle().tryReadBytes();
        if(data != null && data.length > 0) {
            return data;
        }
        data = file.getFileFilesHandle().tryReadBytes();
        if(data != null && data.length > 0) {
            return data;
        }
        return null;
    }

    private byte[] downloadFile(String url) throws MLException {
        if(isCanceled()) {
            return null;
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            if (!url.startsWith("http:") && !url.startsWith("https:")) {
                url = "http://" + url;
            }

            File cacheFile = file.getFileCacheHandle().getFile();
            File fileFile = file.getFileFilesHandle().getFile();
            FileOutputStream cacheFos = new FileOutputStream(cacheFile);
            FileOutputStream fileFos = new FileOutputStream(fileFile);
            // One read feeds three outputs: the in-memory buffer that is returned, plus the cache
            // and files copies that let getCacheData skip the network next time.
            Source.fromURL(url)
                    .connectTimeout(15 * 1000)
                    .readTimeout(15 * 1000)
                    .transferTo(Arrays.asList(byteArrayOutputStream, cacheFos, fileFos),
                            new SourceHandle.ProgressCallback() {
                        @Override
                        public boolean onProgress(final int percentDone) {
                            if (progressCallback != null) {
                                DalvoMex.workerThread.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressCallback.internalDone(percentDone, null);
                                    }
                                });
                            }
                            return true;
                        }
                    });
        } catch (IOException e) {
            // A transfer cut short leaves partial copies, which would later pass as cached data.
            file.getFileCacheHandle().delete();
            file.getFileFilesHandle().delete();
            throw new MLServerException(e);
        } finally {
            MLFileManager.removeTask(taskName);
        }
        return byteArrayOutputStream.toByteArray();
    }
}
