/*
 * Converts SDK values into JSON by checking the type of each value in turn. MLObjects are
 * delegated to the caller's strategy. Dates, bytes, points, files and relations become {"__type":
 * …} objects. Maps, collections, JSONObjects and JSONArrays are rebuilt with each element encoded
 * recursively through encodeNested. Any other value passes through unchanged.
 */
package com.dalvomex;

import android.util.Base64;

import com.dalvomex.exception.MLExceptionHandler;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reverse of MLDecoder: turns SDK values into JSON. Related MLObjects are written by the
 * given strategy; queries and their constraints are written as the server reads them.
 */
final class MLEncoder {

    private MLEncoder() {
    }

    /**
     * Returns null for null. Strings, numbers, booleans and JSONObject.NULL pass through.
     */
    static Object encode(Object value, MLObjectEncodingStrategy strategy) {
        // Every JSONException from the branches below is caught once, at the end, and rethrown
        // with the value's type name.
        try {
            if (value == null) {
                return null;
            }
            if (value instanceof MLObject) {
                // Related objects are not encoded here; the strategy decides, for example, whether
                // a pointer or the full object is written.
                return strategy.encodeRelatedObject((MLObject) value);
            }
            if (value instanceof MLQuery) {
                MLQuery<?> query = (MLQuery<?>) value;
                JSONObject json = query.toREST();
                // The class name is added to the JSON that toREST returns, so the encoded query
                // carries its target class.
                json.put("className", query.getClassName());
                return json;
            }
            if (value instanceof MLQuery.RelationConstraint) {
                return ((MLQuery.RelationConstraint) value).encode(strategy);
            }
            if (value instanceof FieldOperation) {
                return ((FieldOperation) value).encode(strategy);
            }
            if (value instanceof Date) {
                return typed("Date").put("iso", dateToString((Date) value));
            }
            if (value instanceof byte[]) {
                // NO_WRAP keeps the Base64 text on one line; the default flags would insert line
                // breaks into long data.
                return typed("Bytes").put("base64", Base64.encodeToString((byte[]) value, Base64.NO_WRAP));
            }
            if (value instanceof MLGeoPoint) {
                MLGeoPoint point = (MLGeoPoint) value;
                return typed("GeoPoint").put("latitude", point.getLatitude()).put("longitude", point.getLongitude());
            }
            if (value instanceof MLFile) {
                MLFile file = (MLFile) value;
                return typed("File").put("name", file.getName()).put("url", file.getUrl());
            }
            if (value instanceof MLRelation) {
                return typed("Relation").put("className", ((MLRelation<?>) value).getTargetClass());
            }
            if (value instanceof Map) {
                JSONObject json = new JSONObject();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    // Keys go through String.valueOf, so an Integer key 7 becomes "7" and a null
                    // key becomes "null".
                    json.put(String.valueOf(entry.getKey()), encodeNested(entry.getValue(), strategy));
                }
                return json;
            }
            if (value instanceof Collection) {
                JSONArray array = new JSONArray();
                for (Object item : (Collection<?>) value) {
                    array.put(encodeNested(item, strategy));
                }
                return array;
            }
            if (value instanceof JSONObject) {
                // Walked as well, because a JSONObject may hold SDK values, e.g. the MLQuery of $select.
                JSONObject source = (JSONObject) value;
                JSONObject json = new JSONObject();
                for (Iterator<String> it = source.keys(); it.hasNext(); ) {
                    String key = it.next();
                    json.put(key, encodeNested(source.opt(key), strategy));
                }
                return json;
            }
            if (value instanceof JSONArray) {
                JSONArray source = (JSONArray) value;
                JSONArray array = new JSONArray();
                for (int i = 0; i < source.length(); i++) {
                    array.put(encodeNested(source.opt(i), strategy));
                }
                return array;
            }
            // Anything not matched above, such as a String, Number or Boolean, is returned as it
            // is.
            return value;
        } catch (JSONException e) {
            // value cannot be null here, because null returned before any JSON work; the simple
            // class name, such as "Date", labels the error.
            throw MLExceptionHandler.encodeJsonError(value.getClass().getSimpleName(), e);
        }
    }

    /**
     * Inside a container a null is kept as JSON null.
     */
    private static Object encodeNested(Object value, MLObjectEncodingStrategy strategy) {
        // A null list item or map value becomes JSONObject.NULL, so encoding [1, null] gives
        // [1,null] rather than dropping the slot, while a null passed to encode directly stays a
        // Java null.
        return value == null ? JSONObject.NULL : encode(value, strategy);
    }

    private static JSONObject typed(String type) throws JSONException {
        return new JSONObject().put("__type", type);
    }

    /**
     * ISO 8601 in UTC with milliseconds, e.g. 2015-06-29T01:39:35.931Z.
     */
    static String dateToString(Date date) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe and
        // this method can be reached from several threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
