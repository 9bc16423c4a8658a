/*
 * Runs saves, fetches and deletes of MLObject instances on the cloudDataService executor, and
 * posts most results to the worker thread. A save first collects the dirty files and dirty child
 * objects reachable from its target and uploads the files one by one. It then sends the objects in
 * batches of at most DalvoMex.Constants.MAX_BATCH_COUNT, starting each batch only after the
 * previous one succeeds; the first error ends the chain and goes to the callback.
 * fetchAllInBackground loads the missing data of a list of same-class objects with one query and
 * merges it into those objects. CommandCreator lets a caller choose the command that saves a lone
 * object.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;
import com.dalvomex.utils.Validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通过 MLDataManager 进行 CRUD 操作
 */
public final class MLDataManager {

    /**
     * 封装私有化构造方法
     */
    private MLDataManager(){
    }

    /**
     * 在网络上异步保存该对象
     *
     * @param object    待保存对象
     */
    public static void saveInBackground(MLObject object){
        saveInBackground(object, null);
    }

    /**
     * 在网络上异步保存该对象
     *
     * @param object    待保存对象
     * @param callback  保存完成后回调
     */
    public static void saveInBackground(MLObject object, SaveCallback callback) {
        saveInBackground(object, callback, null);
    }


    /**
     * 在网络上异步保存该对象
     *
     * @param object    待保存对象
     * @param callback  保存完成后回调
     * @param fileProgressCallback 当对象中文件存在时，上传文件进度回调
     */
    public static void saveInBackground(
            MLObject object,
            SaveCallback callback,
            FileProgressCallback fileProgressCallback) {
        makeDeepSaveChain(object, callback, fileProgressCallback);
    }

    /**
     * 异步保存列表中的对象到网络上
     *
     * @param objects   待保存对象列表
     * @param <T> extends MLObject
     */
    public static <T extends MLObject> void saveAllInBackground(final List<T> objects){
        saveAllInBackground(objects, null);
    }

    /**
     * 异步保存列表中的对象到网络上
     *
     * @param objects   待保存对象列表
     * @param callback  保存完成后回调
     * @param <T> extends MLObject
     */
    public static <T extends MLObject> void saveAllInBackground(
            final List<T> objects, final SaveCallback callback){
        saveAllInBackground(objects, callback, null);
    }

    /**
     * 异步保存列表中的对象到网络上
     *
     * @param objects   待保存对象列表
     * @param callback  保存完成后回调
     * @param fileProgressCallback 当对象中文件存在时，上传文件进度回调
     * @param <T> extends MLObject
     */
    public static <T extends MLObject> void saveAllInBackground(
            final List<T> objects, final SaveCallback callback, final FileProgressCallback fileProgressCallback){
        makeDeepSaveChain(objects, callback, fileProgressCallback);
    }

    /**
     * Uploads dirtyFiles[index] and, from that upload's callback, recurses with index + 1, so
     * files go up strictly one after another and the objects are sent only after the last one.
     * index must lie within dirtyFiles; the callers only start here at 0 with a non-empty list.
     */
    private static <T extends MLObject> void uploadFiles(
            final CommandCreator<T> creator,
            final List<MLFile> dirtyFiles,
            final List<MLObject> dirtyChildren,
            final int index,
            final SaveCallback callback,
            final FileProgressCallback fileProgressCallback){
        SaveCallback cb = new SaveCallback() {
            @Override
            public void done(MLException e) {
                if (e == null) {
                    if (index + 1 < dirtyFiles.size()) {
                        uploadFiles(creator, dirtyFiles, dirtyChildren, index + 1, callback, fileProgressCallback);
                    } else {
                        sendByChain(dirtyChildren, callback, creator);
                    }
                } else if (callback != null) {
                    DalvoMex.workerThread.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.internalDone(null, e);
                        }
                    });
                    return;
                }
            }
        };
        ProgressCallback progressCallback = null;
        if (fileProgressCallback != null) {
            // Progress is reported per file, with the index saying which entry of dirtyFiles it
            // is, so with three files all progress for index 0 comes before any for index 1.
            progressCallback = new ProgressCallback() {
                @Override
                public void done(int percentDone) {
                    if (fileProgressCallback != null) {
                        fileProgressCallback.internalDone(index, percentDone, null);
                    }
                }
            };
        }
        Command command = FileCommandCreator.constructUpload(dirtyFiles.get(index), 0, cb, progressCallback);
        // The upload's result is delivered on the worker thread's background handler, so the next
        // upload or sendByChain is started from there rather than from the executor.
        command.callbackOn(DalvoMex.workerThread.getBackgroundHandler());
        command.execute();
    }

    /**
     * Called with either a single object or a list as target, which collectDirtyChildren receives
     * as a plain Object; a lone object is sent with DataCommandCreator.constructSave.
     */
    private static <T extends MLObject> void makeDeepSaveChain(
            final Object target,
            final SaveCallback callback,
            final FileProgressCallback fileProgressCallback){
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                final List<MLObject> dirtyChildren = new ArrayList<MLObject>();
                final List<MLFile> dirtyFiles = new ArrayList<MLFile>();
                // Fills both lists with what still needs saving; the order of dirtyChildren
                // decides which objects sendByChain puts in each batch.
                MLObject.collectDirtyChildren(target, dirtyChildren, dirtyFiles);
                final CommandCreator<T> creator = new CommandCreator<T>() {
                    @Override
                    public Command create(T object, SaveCallback callback) {
                        return DataCommandCreator.constructSave(object, callback);
                    }
                };
                if (dirtyFiles.isEmpty()) {
                    sendByChain(dirtyChildren, callback, creator);
                } else {
                    uploadFiles(creator, dirtyFiles, dirtyChildren, 0, callback, fileProgressCallback);
                }
            }
        });
    }

    /**
     * Same chain as above, except that the caller supplies the command used when exactly one
     * object is left to send.
     */
    static <T extends MLObject, M extends MLObject> void makeDeepSaveChain(
            final T target,
            final SaveCallback callback,
            final CommandCreator<M> creator,
            final FileProgressCallback fileProgressCallback){
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                final List<MLObject> dirtyChildren = new ArrayList<MLObject>();
                final List<MLFile> dirtyFiles = new ArrayList<MLFile>();
                MLObject.collectDirtyChildren(target, dirtyChildren, dirtyFiles);
                if (dirtyFiles.isEmpty()) {
                    sendByChain(dirtyChildren, callback, creator);
                } else {
                    uploadFiles(creator, dirtyFiles, dirtyChildren, 0, callback, fileProgressCallback);
                }
            }
        });
    }


    /**
     * 每批最多保存 50 个可序列化的对象，其余对象在本批成功后继续保存
     */
    private static <M extends MLObject> void sendByChain(
            final List<MLObject> dirtyChildren,
            final SaveCallback callback,
            final CommandCreator<M> creator){
        // i counts every object seen, whether it can be serialised or not, so only objects in the
        // first MAX_BATCH_COUNT positions can join this batch and later ones wait for the next
        // round.
        int i = 0;

        List<MLObject> qualifiedList = new ArrayList<MLObject>();
        final List<MLObject> surplusList = new ArrayList<MLObject>();

        // Example, taking MAX_BATCH_COUNT as 50 with 120 serialisable children: 50 go in this
        // batch and 70 into surplusList, then the recursion sends 50 more and finally 20.
        for (MLObject object : dirtyChildren) {
            if (object.canBeSerialized() && i < DalvoMex.Constants.MAX_BATCH_COUNT) {
                qualifiedList.add(object);
            } else {
                surplusList.add(object);
            }
            i++;
        }

        // A lone object with nothing waiting after it goes through the caller's creator instead of
        // a batch command.
        if (surplusList.isEmpty() && qualifiedList.size() == 1) {
            creator.create((M)qualifiedList.get(0), callback).execute();
        } else if (surplusList.isEmpty() && qualifiedList.isEmpty()) {
            if (callback != null) {
                DalvoMex.workerThread.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.internalDone(null, null);
                    }
                });
            }
        } else if (!(qualifiedList.isEmpty())) {
            // surplusList is tried again only after this batch succeeds, and objects that could
            // not be serialised in this round are checked again then.
            SaveCallback responseCallback = new SaveCallback() {
                @Override
                public void done(final MLException e) {
                    if (e == null) {
                        sendByChain(surplusList, callback, creator);
                    } else {
                        if (callback != null) {
                            DalvoMex.workerThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.internalDone(null, e);
                                }
                            });
                        }
                    }
                }
            };
            Command command = DataCommandCreator.constructBatchSave(qualifiedList, responseCallback);
            command.callbackOn(null);
            command.execute();
        } else if (callback != null) {
            // Each remaining object points to another unsaved one, so none can be sent.
            final MLException e = new MLException(MLException.OTHER_CAUSE,
                    "Unable to save objects that point to each other before they are saved.");
            DalvoMex.workerThread.post(new Runnable() {
                @Override
                public void run() {
                    callback.internalDone(null, e);
                }
            });
        }
    }

    /**
     * 异步获取该 objectId 对应的 MLObject
     *
     * @param object   获取到的对象
     */
    public static void fetchInBackground(final MLObject object) {
        fetchInBackground(object, null);
    }

    /**
     * 异步获取该 objectId 对应的 MLObject
     *
     * @param object    获取到的对象
     * @param callback  异步获取完成后回调
     */
    public static <T extends MLObject> void fetchInBackground(
            final T object, final GetCallback<T> callback) {
        // The callback goes straight to the fetch command, so when and on which thread it runs is
        // decided by that command.
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                DataCommandCreator.constructFetch(object, callback).execute();
            }
        });
    }

    /**
     * 异步删除对象
     *
     * @param object 待删除对象
     */
    public static void deleteInBackground(final MLObject object) {
        deleteInBackground(object, null);
    }

    /**
     * 异步删除对象
     *
     * @param object    待删除对象
     * @param callback  异步删除后回调
     */
    public static void deleteInBackground(final MLObject object, final DeleteCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                DataCommandCreator.constructDelete(object, callback).execute();
            }
        });
    }

    /**
     * 检查并获取未获取全部数据的对象列表
     *
     * @param objects 未从网络获取全部数据的MLObject子类列表
     * @param callback 异步获取全部数据后回调
     * @param <T> 继承于MLObject的子类
     */
    public static <T extends MLObject> void fetchAllInBackground(
            final List<T> objects, final FindCallback<T> callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                Validator.assertNotNull(objects, "Objects", false);

                String className = null;
                List<String> objectIds = new ArrayList<String>();
                // Only objects without data are considered, and they must all share one class
                // because a single query by class is sent; a mismatch throws
                // IllegalArgumentException on the executor thread.
                for (MLObject object : objects) {
                    if (!object.isDataAvailable()) {
                        if (className != null && !className.equals(object.getClassName())) {
                            throw new IllegalArgumentException(
                                    "All objects should have the same class");
                        }
                        className = object.getClassName();
                        String objectId = object.getObjectId();
                        if (objectId != null) {
                            objectIds.add(object.getObjectId());
                        }
                    }
                }

                // When nothing needs fetching, the original list is handed back unchanged; without
                // a callback the method simply ends.
                if (objectIds.isEmpty() && callback != null) {
                    DalvoMex.workerThread.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.internalDone(objects, null);
                        }
                    });
                    return;
                }
                if (objectIds.isEmpty()) {
                    return;
                }

                MLQuery<T> query = MLQuery.getQuery(className);
                // One query covers every id; for example, ids [x, y] of class Foo become a query
                // on Foo with objectId in [x, y].
                query.whereContainedIn("objectId", objectIds);
                MLQueryManager.findAllInBackground(query, new FindCallback<T>() {
                    @Override
                    public void done(final List<T> results, final MLException e) {
                        if (e == null) {
                            // Results are indexed by objectId and merged into the caller's own
                            // objects, so the callback receives the same list, now filled in,
                            // rather than the query results.
                            Map<String, MLObject> map = new HashMap<String, MLObject>();
                            for (T obj : results) {
                                map.put(obj.getObjectId(), obj);
                            }
                            for (T obj : objects) {
                                if (!obj.isDataAvailable()) {
                                    MLObject newObject = map.get(obj.getObjectId());
                                    if (newObject == null) {
                                        throw new RuntimeException(
                                                "Object id " + obj.getObjectId() + " does not exist");
                                    }
                                    obj.mergeFromObject(newObject);
                                    obj.setHasBeenFetched(true);
                                }
                            }
                        }
                        // The callback runs even on a query error, with e set and the objects left
                        // unchanged.
                        if (callback != null) {
                            DalvoMex.workerThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.internalDone(objects, e);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * 异步删除所有对象
     *
     * @param objects 待删除对象列表
     * @param <T> 继承于MLObject的子类
     */
    public static <T extends MLObject> void deleteAllInBackground(final List<T> objects) {
        deleteAllInBackground(objects, null);
    }

    /**
     * 异步删除所有对象
     *
     * @param objects 待删除对象列表
     * @param callback 异步删除后回调
     * @param <T> 继承于MLObject的子类
     */
    public static <T extends MLObject> void deleteAllInBackground(final List<T> objects, final DeleteCallback callback){
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                // The whole list goes into one batch delete command, with no MAX_BATCH_COUNT split
                // as in saves.
                DataCommandCreator.constructBatchDelete(objects, callback).execute();
            }
        });
    }

    /**
     * Builds the command that saves a single object; sendByChain uses it only when exactly one
     * serialisable object remains and nothing else is waiting.
     */
    interface CommandCreator<T extends MLObject> {
        Command create(T object, SaveCallback callback);
    }
}
