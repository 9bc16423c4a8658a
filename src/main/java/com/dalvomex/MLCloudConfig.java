/*
 * Holds a flat map of server-side configuration values and hands them out through typed getters.
 * The map is built either from a JSON array of name/defaultValue entries or from a map decoded off
 * disk. Each getter falls back to the caller's default on a missing key, a JSON null or a value of
 * another type. One static instance is cached: getCurrentCloudConfig fills it lazily from the file
 * in the SDK directory, or with an empty config, and saveToDisk both writes a config and makes it
 * the cached one. compareTo merges chosen keys of a newer config into an older one and reports
 * what changed, under the same class lock that guards the cache.
 */
package com.dalvomex;

import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.FileHandle;
import com.dalvomex.utils.FileHandles;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MLCloudConfig 是您本地应用获取到的服务信息，在 {@link MLCloudConfigManager} 中获取.    </br></br>
 *
 * MLCloudConfig 保存在本地，使用与网络断开情况下。   </br></br>
 *
 * 不要创建 MLCloudConfig 对象，请使用 {@link MLCloudConfigManager} 管理服务器端配置
 */
public class MLCloudConfig {

    /**
     * Name of the file under DalvoMex.getSDKDir() that saveToDisk writes, getFromDisk reads and
     * clearDisk deletes.
     */
    static final String CONFIG_FILE_NAME = "currentConfig";

    /**
     * Cached config returned by getCurrentCloudConfig; it is only read or written while holding
     * the MLCloudConfig class lock.
     */
    private static MLCloudConfig sCurrentCloudConfig;

    /**
     * Values keyed by config name, already decoded by MLDecoder into dates, files, geo points,
     * lists, maps or narrowed numbers; compareTo may change this map in place.
     */
    private final Map<String, Object> params;

    /**
     * Raw array this config was built from; it stays null for configs made from a map, such as the
     * one read from disk.
     */
    private JSONArray result;

    MLCloudConfig(JSONArray result) {
        // A ConcurrentHashMap rejects null keys and values, so each entry needs a name and a
        // defaultValue that decodes to non-null; JSON null arrives as the JSONObject.NULL
        // sentinel, and a repeated name keeps its last value.
        Map<String, Object> tParams = new ConcurrentHashMap<String, Object>();
        final int length = result.length();
        for (int i = 0; i < length; i++) {
            try {
                JSONObject param = result.getJSONObject(i);
                tParams.put(param.getString("name"), decode(param.get("defaultValue")));
            } catch (JSONException e) {
                // A missing name or defaultValue, or an element that is not an object, stops
                // construction with the handler's parsed error.
                throw MLExceptionHandler.parseJsonError(e);
            }
        }
        this.params = tParams;
        this.result = result;
    }

    /**
     * Keeps the given map itself rather than a copy; getFromDisk passes a decoder-built HashMap
     * and getCurrentCloudConfig an empty ConcurrentHashMap.
     */
    MLCloudConfig(Map<String, Object> params) {
        this.params = params;
    }

    private Object decode(Object object) {
        return MLDecoder.get().decode(object);
    }

    @Override
    public String toString() {
        return "MLCloudConfig[" + params.toString() + "]";
    }

    /**
     * Returns the stored value of any type; only a missing key or the JSONObject.NULL sentinel
     * yields the default.
     */
    public Object get(String key, Object defaultValue) {
        if (!params.containsKey(key)) {
            return defaultValue;
        }
        if (params.get(key) == JSONObject.NULL) {
            return defaultValue;
        }
        return params.get(key);
    }

    /**
     * As in the other typed getters, no conversion is tried, so a date stored as a String yields
     * the default rather than being parsed.
     */
    public Date getDate(String key, Date defaultValue) {
        if (!params.containsKey(key)) {
            return defaultValue;
        }

        Object obj = params.get(key);
        if (obj == null || obj == JSONObject.NULL) {
            return defaultValue;
        }
        return obj instanceof Date ? (Date) obj : defaultValue;
    }

    public String getString(String key, String defaultValue) {
        if (!params.containsKey(key)) {
            return defaultValue;
        }

        Object obj = params.get(key);
        if (obj == null || obj == JSONObject.NULL) {
            return defaultValue;
        }
        return obj instanceof String ? (String) obj : defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        if (!params.containsKey(key)) {
            return defaultValue;
        }

        Object obj = params.get(key);
        if (obj == null || obj == JSONObject.NULL) {
            return defaultValue;
        }
        return obj instanceof Boolean ? (Boolean) obj : defaultValue;
    }

    /**
     * Returns the Number as decoded; MLDecoder stores whole numbers as Integer or Long, so callers
     * needing a fixed type use the getters below.
     */
    public Number getNumber(String key, Number defaultValue) {
        if (!params.containsKey(key)) {
            return defaultValue;
        }

        Object obj = params.get(key);
        if (obj == null || obj == JSONObject.NULL) {
            return defaultValue;
        }
        return obj instanceof Number ? (Number) obj : defaultValue;
    }

    public int getInt(String key, int defaultValue) {

        // Passing null as the default lets a missing or non-numeric value be told apart from a
        // stored one; intValue truncates, so a stored 3.7 returns 3, and a Long of 3000000000
        // wraps to -1294967296.
        Number obj = getNumber(key, null);
        if (obj != null) {
            return obj.intValue();
        }
        return defaultValue;
    }

    public long getLong(String key, long defaultValue) {
        // longValue truncates toward zero, so a stored 2.9 returns 2.
        Number obj = getNumber(key, null);
        if (obj != null) {
            return obj.longValue();
        }
        return defaultValue;
    }

    public double getDouble(String key, double defaultValue) {

        // doubleValue is exact for Integer values, but a Long above 2^53 can lose precision.
        Number obj = getNumber(key, null);
        if (obj != null) {
            return obj.doubleValue();
        }
        return defaultValue;
    }

    public MLFile getMLFile(String key, MLFile defaultValue) {
        if (!params.containsKey(key)) {
            return defaultValue;
        }

        Object obj = params.get(key);
        if (obj == null || obj == JSONObject.NULL) {
            return defaultValue;
        }
        return obj instanceof MLFile ? (MLFile) obj : defaultValue;
    }

    public MLGeoPoint getMLGeoPoint(String key, MLGeoPoint defaultValue) {
        if (!params.containsKey(key)) {
            return defaultValue;
        }

        Object obj = params.get(key);
        if (obj == null || obj == JSONObject.NULL) {
            return defaultValue;
        }
        return obj instanceof MLGeoPoint ? (MLGeoPoint) obj : defaultValue;
    }

    /**
     * The cast is unchecked: the elements are whatever MLDecoder produced, so a wrong T only fails
     * with a ClassCastException when an element is read.
     */
    public <T> List<T> getList(String key, List<T> defaultValue) {
        if (!params.containsKey(key)) {
            return defaultValue;
        }

        Object obj = params.get(key);
        if (obj == null || obj == JSONObject.NULL) {
            return defaultValue;
        }
        return obj instanceof List ? (List<T>) obj : defaultValue;
    }

    public JSONArray getJSONArray(String key, JSONArray defaultValue) {
        List<Object> list = getList(key, null);
        if (list == null) {
            return defaultValue;
        }

        // Converts the decoded list back to JSON with MLEncoder; any result that is neither a
        // JSONArray nor null yields the default.
        Object value = MLEncoder.encode(list, PointerEncodingStrategy.getInstance());

        if (value == null || value instanceof JSONArray) {
            return (JSONArray) value;
        }
        return defaultValue;
    }

    public <V> Map<String, V> getMap(String key, Map<String, V> defaultValue) {
        if (!params.containsKey(key)) {
            return defaultValue;
        }

        Object obj = params.get(key);
        if (obj == null || obj == JSONObject.NULL) {
            return defaultValue;
        }
        return obj instanceof Map ? (Map<String, V>) obj : defaultValue;
    }

    public JSONObject getJSONObject(String key, JSONObject defaultValue) {
        Map<String, Object> map = getMap(key, null);
        if (map == null) {
            return defaultValue;
        }

        // Re-encodes the map the same way getJSONArray does for lists.
        Object value = MLEncoder.encode(map, PointerEncodingStrategy.getInstance());
        if (value == null || value instanceof JSONObject) {
            return (JSONObject) value;
        }
        return defaultValue;
    }


    /**
     * Encodes params, writes them as {"params": ...} to the config file, then makes this config
     * the cached current one and returns the JSON that was written.
     */
    static synchronized JSONObject saveToDisk(MLCloudConfig mlCloudConfig) {
        FileHandle sdkDir = DalvoMex.getSDKDir();

        JSONObject saveJSON = new JSONObject();

        // The cast relies on MLEncoder turning a Map into a JSONObject.
        JSONObject objectJSON = (JSONObject) MLEncoder.encode(mlCloudConfig.params, PointerEncodingStrategy.getInstance());
        try {
            saveJSON.put("params", objectJSON);
        } catch (JSONException e) {
            throw MLExceptionHandler.parseJsonError(e);
        }

        FileHandles.absolute(sdkDir, CONFIG_FILE_NAME).tryWriteJSONObject(saveJSON);

        sCurrentCloudConfig = mlCloudConfig;

        return saveJSON;
    }

    static synchronized void clearDisk() {
        FileHandles.absolute(DalvoMex.getSDKDir(), CONFIG_FILE_NAME).delete();
    }

    /**
     * Drops only the cache; the next getCurrentCloudConfig reloads from the file, so clearDisk is
     * also needed for a full reset.
     */
    public static synchronized void clearInMemory() {
        sCurrentCloudConfig = null;
    }

    /**
     * Returns null when the file can't be read or has no params object, letting
     * getCurrentCloudConfig fall back to an empty config.
     */
    private static synchronized MLCloudConfig getFromDisk() {
        JSONObject fileJSON = FileHandles.absolute(DalvoMex.getSDKDir(), CONFIG_FILE_NAME).tryReadJSONObject();
        if (fileJSON == null) {
            return null;
        }

        JSONObject objectJSON = fileJSON.optJSONObject("params");
        if (objectJSON == null) {
            return null;
        }

        // A params object with neither a __type nor an __op key decodes to a HashMap, which this
        // cast relies on.
        Map<String, Object> object = (Map<String, Object>) MLDecoder.get().decode(objectJSON);

        return new MLCloudConfig(object);
    }

    /**
     * For each key in keys, copies a differing new value into oldConfig and removes keys absent
     * from newConfig, returning those updates; a null oldConfig gives null. Example: old {a:1,
     * b:2}, new {a:1, b:3} and keys [a, b, c] give {b:3, c:null} and leave old as {a:1, b:3}.
     */
    static Map<String, Object> compareTo(MLCloudConfig oldConfig, MLCloudConfig newConfig, Collection<String> keys) {
        // Takes the same monitor as the static synchronized methods, so the merge never
        // interleaves with saveToDisk or getCurrentCloudConfig.
        synchronized (MLCloudConfig.class) {
            Map<String, Object> result = new HashMap<String, Object>();
            if (oldConfig != null) {
                for (String key : keys) {
                    if (newConfig.params.containsKey(key)) {
                        Object oldValue = oldConfig.params.get(key);
                        Object newValue = newConfig.params.get(key);
                        if (!newValue.equals(oldValue)) {
                            result.put(key, newValue);
                            oldConfig.params.put(key, newValue);
                        }
                    } else {
                        result.put(key, null);
                        oldConfig.params.remove(key);
                    }
                }
            } else {
                return null;
            }
            return result;
        }
    }

    /**
     * Never returns null: it tries memory first, then the file, then a new empty config, which is
     * cached as well so later calls skip the disk.
     */
    public static synchronized MLCloudConfig getCurrentCloudConfig() {
        if (sCurrentCloudConfig != null) {
            return sCurrentCloudConfig;
        }

        sCurrentCloudConfig = getFromDisk();
        if (sCurrentCloudConfig == null) {
            sCurrentCloudConfig = new MLCloudConfig(new ConcurrentHashMap<String, Object>());
        }

        return sCurrentCloudConfig;
    }

    /**
     * Only configs built from a JSON array keep that array, so a config loaded from disk returns
     * null.
     */
    public String getOrigionResult() {
        return result == null ? null : result.toString();
    }
}
