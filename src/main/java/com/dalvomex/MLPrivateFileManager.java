package com.dalvomex;

import com.dalvomex.utils.MLUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manager for {@link MLPrivateFile}
 *
 *  {@link #saveInBackground(MLPrivateFile, SaveCallback, ProgressCallback)} MLPrivateFile.
 *  {@link #saveInBackground(MLPrivateFile, boolean, SaveCallback, ProgressCallback)} MLPrivateFile.
 *  {@link #saveInBackground(MLPrivateFile, int, boolean, SaveCallback, ProgressCallback)} MLPrivateFile.
 *
 *  {@link #createDirectoryInBackground(MLPrivateFile, SaveCallback)} MLPrivateFile directory.
 *  {@link #getMetaDataInBackground(MLPrivateFile, boolean, GetMetaDataCallback)} MLPrivateFile meta info.
 *  {@link #getMetaDataInBackground(MLPrivateFile, int, int, GetMetaDataCallback)} MLPrivateFile meta info.
 *  {@link #getDataInBackground(MLPrivateFile, String, DownloadCallback, ProgressCallback)} MLPrivateFile data.
 *  {@link #getDataWithPathInBackground(MLPrivateFile, String, DownloadCallback, ProgressCallback)} MLPrivateFile data.
 *  {@link #getDataInBackground(MLPrivateFile, DownloadCallback, ProgressCallback)} MLPrivateFile data.
 *  {@link #deleteInBackground(MLPrivateFile, DeleteCallback)} delete MLPrivateFile.
 *  {@link #moveInBackground(MLPrivateFile, MLPrivateFile, boolean, SaveCallback)} move MLPrivateFile.
 *  {@link #moveAllInBackground(List, List, BatchMoveFileCallback)} move MLPrivateFile(s).
 *  {@link #copyInBackground(MLPrivateFile, MLPrivateFile, boolean, SaveCallback)} copy MLPrivateFile.
 *  {@link #copyAllInBackground(List, List, BatchCopyFileCallback)} copy MLPrivateFile(s).
 *  {@link #deleteAllInBackground(List, DeleteCallback)} delete MLPrivateFile(s).
 *  {@link #getUsageInBackground(GetUsageCallback)} MLPrivateFile usage.
 *  {@link #cancel(MLPrivateFile)} MLPrivateFile operation.
 *  {@link #cancel()} all {@link MLPrivateFile} operations.
 */
public final class MLPrivateFileManager {
    /**
     * In-flight private-file requests keyed by a generated id. cancel(MLPrivateFile) looks a task
     * up by the file's getTaskName value, so that name must be the key stored here.
     */
    private static final Map<String, RestTask> sTasks = new ConcurrentHashMap<>();
    /**
     * Every add, remove and cancel holds this lock, so no task can be added between the cancel-all
     * loop and clear() and then be dropped from the map without being cancelled.
     */
    private static final Object sLock = new Object();

    /**
     * Disable private constructors
     */
    private MLPrivateFileManager() {

    }

    /**
     * Stores the task under a fresh id and returns that id. Callers must keep the id to remove or
     * cancel the task later.
     */
    static String addTask(final RestTask task) {
        synchronized (sLock) {
            final String taskId = MLUtils.getUUID();
            sTasks.put(taskId, task);
            return taskId;
        }
    }

    /**
     * A null id is ignored here because ConcurrentHashMap rejects null keys: remove(null) would
     * throw NullPointerException.
     */
    static void removeTask(String taskName) {
        synchronized (sLock) {
            if (taskName == null) return;
            sTasks.remove(taskName);
        }
    }

    /**
     * Asynchronously saves a {@link MLPrivateFile}.
     */
    public static void saveInBackground(MLPrivateFile file, int expireDays, boolean replace, SaveCallback saveCallback, ProgressCallback progressCallback) {
        // The upload command is built and executed on the caller's thread. All other operations
        // below are first posted to cloudDataService.
        PrivateFileCommandCreator.constructUpload(file, 0, replace, saveCallback, progressCallback).execute();
    }

    /**
     * Asynchronously saves a {@link MLPrivateFile} with expire days default to 0.
     */
    public static void saveInBackground(MLPrivateFile file, boolean replace, SaveCallback saveCallback, ProgressCallback progressCallback) {
        saveInBackground(file, 0, replace, saveCallback, progressCallback);
    }

    /**
     * Asynchronously saves a {@link MLPrivateFile} with expire days default to 0 and replace to be false.
     */
    public static void saveInBackground(MLPrivateFile file, SaveCallback saveCallback, ProgressCallback progressCallback) {
        saveInBackground(file, 0, false, saveCallback, progressCallback);
    }


    /**
     * Creates a folder on DalvoMex's cloud private file system.
     *
     * @param saveCallback Expect a {@link MLPrivateFile} object (file).
     */
    public static void createDirectoryInBackground(final MLPrivateFile privateFile, final SaveCallback saveCallback) {
        // Building and executing the command both happen on cloudDataService, so this returns at
        // once and results arrive only through the callback.
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                PrivateFileCommandCreator.constructCreateFolder(privateFile, saveCallback).execute();
            }
        });
    }

    /**
     * Get {@link MLPrivateFile} information.
     *
     * @param getMetaDataCallback Expect a list with limit of 200
     * @see #getMetaDataInBackground(MLPrivateFile, int, int, GetMetaDataCallback) Pagination version.
     */
    public static void getMetaDataInBackground(final MLPrivateFile privateFile, final boolean list, final GetMetaDataCallback getMetaDataCallback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                // Returns one fixed page of at most 200 entries starting at offset 0. Use the
                // limit/skip overload to read past that.
                PrivateFileCommandCreator.constructGetMetaData(privateFile, list, 200, 0, getMetaDataCallback).execute();
            }
        });
    }

    /**
     * Get {@link MLPrivateFile} information.
     *
     * @param getMetaDataCallback Expect a list with results.
     * @see #getMetaDataInBackground(MLPrivateFile, boolean, GetMetaDataCallback) Non-Pagination
     * version.
     */
    public static void getMetaDataInBackground(final MLPrivateFile privateFile, final int limit, final int skip, final GetMetaDataCallback getMetaDataCallback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                // Always asks for a listing (list is true). limit and skip are passed through
                // without any range check.
                PrivateFileCommandCreator.constructGetMetaData(privateFile, true, limit, skip, getMetaDataCallback).execute();
            }
        });
    }

    /**
     * Download {@link MLPrivateFile} data.
     */
    public static void getDataInBackground(final MLPrivateFile file, final String downloadDirectory, final DownloadCallback dataCallback, final ProgressCallback progressCallback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                // Only the directory is given and the path is null. A null directory is how the
                // overload below selects the default download directory.
                PrivateFileCommandCreator.constructDownload(file, downloadDirectory, null, dataCallback, progressCallback).execute();
            }
        });
    }

    /**
     * Download {@link MLPrivateFile} data with specified path.
     */
    public static void getDataWithPathInBackground(final MLPrivateFile file, final String path, final DownloadCallback dataCallback, final ProgressCallback progressCallback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                // Only the path is given and the directory is null, so the data goes to the exact
                // path the caller supplied.
                PrivateFileCommandCreator.constructDownload(file, null, path, dataCallback, progressCallback).execute();
            }
        });
    }

    /**
     * Download {@link MLPrivateFile} data with default download directory.
     */
    public static void getDataInBackground(final MLPrivateFile file, final DownloadCallback dataCallback, final ProgressCallback progressCallback) {
        getDataInBackground(file, null, dataCallback, progressCallback);
    }

    /**
     * Delete a {@link MLPrivateFile} file or folder.
     */
    public static void deleteInBackground(final MLPrivateFile file, final DeleteCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                PrivateFileCommandCreator.constructDelete(file, callback).execute();
            }
        });
    }

    /**
     * Move {@link MLPrivateFile} file or folder to another {@link MLPrivateFile} file or folder.
     */
    public static void moveInBackground(final MLPrivateFile src, final MLPrivateFile target, final boolean replace, final SaveCallback saveCallback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                PrivateFileCommandCreator.constructMove(src, target, replace, saveCallback).execute();
            }
        });
    }

    /**
     * Move {@link MLPrivateFile} file or folder to another {@link MLPrivateFile} file or folder.
     */
    public static void moveAllInBackground(final List<MLPrivateFile> srcs, final List<MLPrivateFile> targets, final BatchMoveFileCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                // Both lists are handed to the command exactly as given. No size check or pairing
                // happens here.
                PrivateFileCommandCreator.constructBatchMove(srcs, targets, callback).execute();
            }
        });
    }

    /**
     * Copy {@link MLPrivateFile} file or folder to another {@link MLPrivateFile} file or folder.
     */
    public static void copyInBackground(final MLPrivateFile src, final MLPrivateFile target, final boolean replace, final SaveCallback saveCallback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                PrivateFileCommandCreator.constructCopy(src, target, replace, saveCallback).execute();
            }
        });
    }

    /**
     * Copy {@link MLPrivateFile} file or folder to another {@link MLPrivateFile} file or folder.
     */
    public static void copyAllInBackground(final List<MLPrivateFile> srcs, final List<MLPrivateFile> targets, final BatchCopyFileCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                PrivateFileCommandCreator.constructBatchCopy(srcs, targets, callback).execute();
            }
        });
    }

    /**
     * Delete a batch of {@link MLPrivateFile} file or folder.
     */
    public static void deleteAllInBackground(final List<MLPrivateFile> files, final DeleteCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                PrivateFileCommandCreator.constructBatchDelete(files, callback).execute();
            }
        });
    }

    /**
     * Get the usage of the {@link MLPrivateFile} storage.
     */
    public static void getUsageInBackground(final GetUsageCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                PrivateFileCommandCreator.constructGetUsage(callback).execute();
            }
        });
    }

    /**
     * Cancel all {@link MLPrivateFile} on-going operations.
     */
    public static void cancel() {
        // Cancels every registered task, then empties the map. A later removeTask for one of these
        // ids finds nothing, which is harmless.
        synchronized (sLock) {
            for (Map.Entry<String, RestTask> taskEntry : sTasks.entrySet()) {
                RestTask task = taskEntry.getValue();
                task.cancel();
            }
            sTasks.clear();
        }
    }

    /**
     * Cancel a {@link MLPrivateFile} operation bound with the {@link MLPrivateFile} argument.
     */
    public static void cancel(MLPrivateFile file) {
        synchronized (sLock) {
            // A file without a task name has no registered operation, so there is nothing to
            // cancel.
            String taskName = file.getTaskName();
            if (taskName == null) return;
            RestTask task = sTasks.get(taskName);
            // Unknown or already-removed ids are skipped. The entry is removed after cancelling so
            // a later cancel() does not cancel it again.
            if (task != null) {
                task.cancel();
                sTasks.remove(taskName);
            }
        }
    }
}
