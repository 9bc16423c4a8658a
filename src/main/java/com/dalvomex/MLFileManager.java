package com.dalvomex;

import com.dalvomex.utils.MLUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manager for {@link MLFile} transfers. Uploads run through a deep save in {@link MLDataManager}.
 */
public final class MLFileManager {
    /**
     * Running transfers keyed by their generated id, so a task can be looked up or removed by that
     * id.
     */
    private static final Map<String, RestTask> sTasks = new ConcurrentHashMap<>();
    private static final Object sLock = new Object();

    private MLFileManager() {

    }

    /**
     * Each task gets a fresh UUID; the caller keeps it to remove the task later.
     */
    static String addTask(final RestTask task) {
        synchronized (sLock) {
            final String taskId = MLUtils.getUUID();
            sTasks.put(taskId, task);
            return taskId;
        }
    }

    /**
     * A null name is ignored, so removing a task that never got an id does nothing.
     */
    static void removeTask(String taskName) {
        synchronized (sLock) {
            if (taskName == null) return;
            sTasks.remove(taskName);
        }
    }

    /**
     * Downloads the data of a {@link MLFile}; a copy cached by an earlier download is used first.
     */
    public static void getDataInBackground(final MLFile file, final GetDataCallback dataCallback,
                                           final ProgressCallback progressCallback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                FileCommandCreator.constructDownload(file, dataCallback, progressCallback).execute();
            }
        });
    }
}
