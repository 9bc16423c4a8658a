package com.dalvomex.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fluent JSONObject builder that throws no checked exception.
 */
public class JSONBuilder {

    private final JSONObject jsonObject = new JSONObject();

    /**
     * A null value is written as JSONObject.NULL, so the key is always present.
     */
    public JSONBuilder putAlways(String key, Object value) {
        try {
            // A null value becomes JSONObject.NULL, so the key is kept instead of being removed.
            jsonObject.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            // JSONObject.put throws for a null key or a NaN or infinite number. The exception is
            // rethrown unchecked so callers can chain without try.
            throw new IllegalArgumentException("Unable to put \"" + key + "\" into JSON.", e);
        }
        return this;
    }

    public JSONBuilder putIfNotNull(String key, Object value) {
        return value == null ? this : putAlways(key, value);
    }

    public JSONObject build() {
        // This returns the live object, so later puts on this builder still change it.
        return jsonObject;
    }
}
