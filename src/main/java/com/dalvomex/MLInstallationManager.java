/*
 * Static entry points that run installation save and fetch commands on DalvoMex.cloudDataService
 * instead of the calling thread.
 */
package com.dalvomex;

public final class MLInstallationManager {
    private MLInstallationManager() {
    }

    /**
     * Runs on DalvoMex.cloudDataService, so the callback is invoked from that executor's thread; a
     * null callback is passed on as is.
     */
    public static <T extends MLInstallation> void saveInBackground(final T installation, final SaveCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run () {
                // The command is built inside the task, so it reflects the installation's state
                // when the task runs, not when saveInBackground was called.
                InstallationCommandCreator.constructSave(installation, callback).execute();
            }
        });
    }

    public static <T extends MLInstallation> void saveInBackground(T installation) {
        saveInBackground(installation, null);
    }

    public static <T extends MLInstallation> void fetchInBackground(final T installation, final GetCallback<T> callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run () {
                // As with the save, both building and running the command happen on the executor
                // thread.
                InstallationCommandCreator.constructFetch(installation, callback).execute();
            }
        });
    }


}
