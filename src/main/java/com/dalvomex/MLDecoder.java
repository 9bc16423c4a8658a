/*
 * Turns JSON values from the server or from disk into SDK objects. Arrays become ArrayLists,
 * objects with an __op key become field operations, and objects tagged with a __type become dates,
 * byte arrays, pointers, files, geo points, full objects or relations. Other objects become
 * HashMaps, and whole numbers are narrowed to Integer or Long. Conversion recurses through arrays
 * and maps, and callers share the single instance from get().
 */
package com.dalvomex;

import android.util.Base64;

import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.MLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MLDecoder {

    public MLDecoder() {
    }

    private static MLDecoder INSTANCE = new MLDecoder();
    public static MLDecoder get() {
        return INSTANCE;
    }

    /**
     * opt keeps a JSON null element as the JSONObject.NULL sentinel rather than a Java null.
     */
    public ArrayList<Object> convertJSONArrayToList(JSONArray jsonArray) {
        ArrayList<Object> list = new ArrayList<Object>();
        final int length = jsonArray.length();
        for (int i = 0; i < length; i++) {
            Object value = jsonArray.opt(i);
            value = decode(value);
            list.add(value);
        }
        return list;
    }

    public Map<String, Object> convertJSONObjectToMap(JSONObject json) {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            String key = it.next();
            Object value = json.opt(key);
            value = decode(value);
            map.put(key, value);
        }
        return map;
    }

    public MLObject decodePointer(String className, String objectId) {
        return MLObject.createWithoutData(className, objectId);
    }


    /**
     * Applies the same conversions as decode(Object) below.
     */
    public Object decode(String key, Object object) {
        if (object instanceof JSONArray) {
            return convertJSONArrayToList((JSONArray) object);
        }
        if (object instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) object;
            // An __op key takes priority over __type, so an operation object is never read as a
            // typed value.
            String typeString = jsonObject.optString("__op", null);
            if (typeString != null) {
                try {
                    return MLFieldOperations.decode(jsonObject, this);
                } catch (JSONException e) {
                    throw MLExceptionHandler.parseJsonError(e);
                }
            }
            return decodeType(jsonObject, jsonObject.optString("__type", null));
        }
        if (object instanceof Number) {
            Number num = (Number) object;
            // Whole numbers get the narrowest fit: 5.0 gives Integer 5, 3000000000 fails the int
            // check and gives Long 3000000000, and 2.5 is returned as it came.
            if (num.intValue() == num.doubleValue()) {
                return num.intValue();
            } else if (num.longValue() == num.doubleValue()) {
                return num.longValue();
            }
        }
        return object;
    }

    public Object decode(Object object) {
        if (object instanceof JSONArray) {
            return convertJSONArrayToList((JSONArray)object);
        }
        if (object instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) object;
            String typeString = jsonObject.optString("__op", null);
            if (typeString != null) {
                try {
                    return MLFieldOperations.decode(jsonObject, this);
                } catch (JSONException e) {
                    throw MLExceptionHandler.parseJsonError(e);
                }
            }
            return decodeType(jsonObject, jsonObject.optString("__type", null));
        } else if (object instanceof Number) {
            Number num = (Number) object;
            if (num.intValue() == num.doubleValue()) {
                return num.intValue();
            } else if (num.longValue() == num.doubleValue()) {
                return num.longValue();
            }
        }
        return object;
    }

    private Object decodeType(JSONObject jsonObject, String type) {
        // An untagged object is a plain map whose values are decoded recursively.
        if (type == null) {
            return convertJSONObjectToMap(jsonObject);
        }
        if ("Date".equals(type)) {
            return MLUtils.stringToDate(jsonObject.optString("iso"));
        }
        if ("Bytes".equals(type)) {
            return Base64.decode(jsonObject.optString("base64"), Base64.DEFAULT);
        }
        if ("Pointer".equals(type)) {
            return decodePointer(jsonObject.optString("className"), jsonObject.optString("objectId"));
        }
        if ("File".equals(type)) {
            String name = jsonObject.optString("name");
            String url = jsonObject.optString("url");
            return new MLFile(name, url);
        }
        if ("GeoPoint".equals(type)) {
            double latitude;
            double longitude;
            try {
                // getDouble throws on a missing or non-numeric coordinate, unlike the opt calls
                // above, so a malformed geo point fails instead of taking a default.
                latitude = jsonObject.getDouble("latitude");
                longitude = jsonObject.getDouble("longitude");
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            return new MLGeoPoint(latitude, longitude);
        }
        if ("Object".equals(type)) {
            String className = jsonObject.optString("className", null);
            String objectId = jsonObject.optString("objectId", null);
            // Creates an object of the given class and lets handleFetchResult read its fields from
            // this same JSON.
            MLObject object = MLObject.create(className);
            object.setObjectId(objectId);
            object.handleFetchResult(jsonObject);
            return object;
        }
        if (type.equals("Relation")) {
            return new MLRelation<MLObject>(jsonObject, this);
        }
        // An unknown __type yields null rather than a map.
        return null;
    }
}
