/*
 * Fetches cloud configuration on the shared cloudDataService executor and keeps the cached
 * MLCloudConfig and its file in step with the server. getInBackground stores a whole fetched
 * config. refreshKeysInBackground fetches only chosen keys and merges differing values into the
 * current config through MLCloudConfig.compareTo. It then saves that config and notifies, for each
 * changed key, the callbacks that observeKeyInBackground registered in a KeyWatcher. Registering
 * and removing observers only touch the watcher's map and involve no network.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * DalvoMex Cloud Config 管理类，当提交 Config 更新后，在应用中通过 MLCloudConfigManager 获取最新配置。/br></br>
 *
 * 感谢使用 DalvoMex Cloud Config 服务
 */
public final class MLCloudConfigManager {

    /**
     * 私有化该类构造方法
     */
    private MLCloudConfigManager() {
    }

    /**
     * 异步获取 MLCloudConfig /br></br>
     *
     * @param callback 获取异步Config完成后回调
     */
    public static void getInBackground(final ConfigCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                // Wraps the caller's callback so that a successful result is saved first, which
                // also makes it the current config, before the caller hears of it.
                ConfigCallback cb = new ConfigCallback() {
                    @Override
                    public void done(final MLCloudConfig config, final MLException e) {
                        if (e == null) {
                            // only saves result if no error.
                            // but always calls the callback
                            MLCloudConfig.saveToDisk(config);
                        }
                        if (callback != null) {
                            // The user callback is posted to the worker thread instead of being
                            // run on the thread that completed the request.
                            DalvoMex.workerThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.internalDone(config, e);
                                }
                            });
                        }
                    }
                };
                // A null key collection is passed for this full fetch, unlike the key-limited
                // request in refreshKeysInBackground.
                ConfigCommandCreator.constructFindConfigs(null, cb).execute();
            }
        });
    }

    /**
     * 异步获取 MLCloudConfig 并存储在本地 /br></br>
     */
    public static void getInBackground() {
        getInBackground(null);
    }

    /**
     * 监听该Key值的变化 /br></br>
     * 当观察值已改变 或 MLCloudConfigManager.refreshKeysInBackground 调用返回值时，该Key将被callback /br></br>
     *
     * @param key     待监听 Key 值
     * @param onValueChangedCallback 值变化后回调
     */
    public static void observeKeyInBackground(final String key,
                                              final ValueChangedCallback onValueChangedCallback) {
        watcher.register(key, onValueChangedCallback);
    }

    /**
     * 取消监听该Key值的变化 /br></br>
     *
     * @param key     待取消监听 Key 值
     */
    public static void removeObserver(String key, final ValueChangedCallback onValueChangedCallback){
        watcher.unRegister(key, onValueChangedCallback);
    }

    /**
     * 取消监听该Key值的所有变化 /br></br>
     *
     * @param key     待取消监听 Key 值
     */
    public static void removeObservers(String key) {
        watcher.unRegister(key);
    }

    /**
     * 取消所有Key的所有监听 /br></br>
     *
     */
    public static void removeAllObservers() {
        watcher.unRegisterAll();
    }

    private static final KeyWatcher watcher = new KeyWatcher();

    /**
     * 通过监听刷新该监听Key对应的值，如果有变化会通知监听对象 /br></br>
     */
    public static void refreshKeysInBackground() {
        // getKeys is a read-only live view of the watcher's map, so keys added or removed before
        // the background task runs change what is fetched.
        Set<String> keySet = watcher.getKeys();
        if (keySet.isEmpty()) return;
        refreshKeysInBackground(keySet);
    }

    /**
     * 通过指定Key刷新该Key对应的值，如果有变化会通知监听对象 /br></br>
     */
    public static void refreshKeysInBackground(final Collection<String> keys) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                // Checked again on the executor, since the collection may be such a live view and
                // can become empty before this runs.
                if (keys.isEmpty()) return;
                ConfigCallback cb = new ConfigCallback() {
                    @Override
                    public void done(final MLCloudConfig config, MLException e) {
                        if (e != null) {
                            // do nothing if error.
                            return;
                        }
                        // With no observer there is no one to notify, so the merge and save are
                        // skipped and the cached config is left untouched.
                        if (watcher.isEmpty()) {
                            // If not watch any key, do nothing
                            return;
                        }
                        MLCloudConfig oldConfig = MLCloudConfig.getCurrentCloudConfig();
                        // compareTo writes the new values into the cached config itself, so saving
                        // oldConfig next persists the merged result; a key missing on the server
                        // counts as a change to null.
                        Map<String, Object> changes = MLCloudConfig.compareTo(oldConfig, config, keys);
                        if (changes == null || changes.isEmpty()) return;
                        MLCloudConfig.saveToDisk(oldConfig);
                        for (Map.Entry<String, Object> entry : changes.entrySet()) {
                            // Each observer receives the whole merged config rather than just the
                            // value, and internalDone is called here without posting to the worker
                            // thread.
                            watcher.onChanged(entry.getKey(), oldConfig);
                        }
                    }
                };
                ConfigCommandCreator.constructFindConfigs(keys, cb).execute();
            }
        });
    }

    /**
     * Maps each observed key to its callbacks; the CopyOnWriteArraySet ignores a callback
     * registered twice for the same key and lets onChanged iterate a snapshot while others
     * register or remove.
     */
    private static class KeyWatcher {

        private Map<String, Set<ValueChangedCallback>> map = new ConcurrentHashMap<String, Set<ValueChangedCallback>>();

        /**
         * Synchronized so that two first registrations for the same key can't each create a set
         * and lose one callback.
         */
        private synchronized void register(String key, ValueChangedCallback valueChangedCallback) {
            if (map.containsKey(key)) {
                map.get(key).add(valueChangedCallback);
            } else {
                Set<ValueChangedCallback> changedCallbacks = new CopyOnWriteArraySet<ValueChangedCallback>();
                changedCallbacks.add(valueChangedCallback);
                map.put(key, changedCallbacks);
            }
        }

        private void unRegister(String key) {
            map.remove(key);
        }

        /**
         * Removing the last callback drops the key, so getKeys and isEmpty only see keys that
         * still have observers.
         */
        private synchronized void unRegister(String key, ValueChangedCallback valueChangedCallback) {
            if (map.containsKey(key)) {
                map.get(key).remove(valueChangedCallback);
                if (map.get(key).size() == 0) {
                    unRegister(key);
                }
            }
        }

        private void onChanged(String key, MLCloudConfig clientCloudConfig) {
            if (map.containsKey(key)) {
                for (ValueChangedCallback callback : map.get(key)) {
                    callback.internalDone(clientCloudConfig, null);
                }
            }
        }

        private boolean isEmpty() {
            return map.isEmpty();
        }

        private void unRegisterAll() {
            map.clear();
        }

        private Set<String> getKeys() {
            return Collections.unmodifiableSet(map.keySet());
        }
    }
}
