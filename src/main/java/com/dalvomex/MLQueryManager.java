/*
 * Runs queries off the caller's thread by posting a Runnable to DalvoMex.cloudDataService, which
 * builds a command with QueryCommandCreator and executes it. Single-object lookups add an
 * "objectId" equality constraint, cap the limit at one and go through the find-all path, then hand
 * the first element to a GetCallback.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

import java.util.List;

public final class MLQueryManager {
    private MLQueryManager() {
    }

    public static <T extends MLObject> void getFirstInBackground(final MLQuery<T> query, final GetCallback<T> callback) {
        // This changes the caller's own query, and it throws a RuntimeException if that query
        // still has a request running.
        query.setLimit(1);
        findAllInBackground(query, new FindCallback<T>() {

            @Override
            public void done(List<T> objects, MLException e) {
                if (callback == null) {
                    return;
                }

                // A null or empty list with no error reaches the callback as (null, null), meaning
                // no object and no exception.
                if (e == null && objects != null && !objects.isEmpty()) {
                    callback.internalDone(objects.get(0), null);
                } else {
                    callback.internalDone(null, e);
                }
            }
        });

    }

    public static <T extends MLObject> void findAllInBackground(final MLQuery<T> query, final FindCallback<T> callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                QueryCommandCreator.constructFindAll(query, callback).execute();
            }
        });
    }

    public static void countInBackground(final MLQuery<? extends MLObject> query, final CountCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                QueryCommandCreator.constructCount(query, callback).execute();
            }
        });
    }

    public static <T extends MLObject> void getInBackground(Class<T> clazz, String objectId, GetCallback<T> callback) {
        MLQuery<T> query = MLQuery.getQuery(clazz);
        query.whereEqualTo("objectId", objectId);
        getFirstInBackground(query, callback);
    }

    public static <T extends MLObject> MLObject getInBackground(String className, String objectId, GetCallback<T> callback) {
        MLQuery<T> query = MLQuery.getQuery(className);
        query.whereEqualTo("objectId", objectId);
        getFirstInBackground(query, callback);
        // Always returns null; the object arrives only through the callback.
        return null;
    }

    public static <T extends MLObject> void getInBackground(MLQuery<T> query, String objectId, GetCallback<T> callback) {
        // whereEqualTo writes straight into the where map, so it replaces any "objectId"
        // constraint already on this query.
        query.whereEqualTo("objectId", objectId);
        getFirstInBackground(query, callback);
    }

}
