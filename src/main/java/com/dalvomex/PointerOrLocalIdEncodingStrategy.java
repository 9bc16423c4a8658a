/*
 * Encodes a related MLObject as a pointer JSON object holding __type "Pointer", className and
 * objectId. The class is used through one shared instance.
 */
package com.dalvomex;

import com.dalvomex.exception.MLExceptionHandler;

import org.json.JSONException;
import org.json.JSONObject;

class PointerOrLocalIdEncodingStrategy implements MLObjectEncodingStrategy {

    private final static PointerOrLocalIdEncodingStrategy sInstance = new PointerOrLocalIdEncodingStrategy();

    static PointerOrLocalIdEncodingStrategy getInstance() {
        return sInstance;
    }

    @Override
    public JSONObject encodeRelatedObject(MLObject object) {
        JSONObject json = new JSONObject();
        try {
            // A transient object gets no fields, so the result is an empty JSON object rather than
            // an error.
            if (!object.isTransient()) {
                json.put("__type", "Pointer");
                json.put("className", object.getClassName());
                json.put("objectId", object.getObjectId());
            }
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("Related Object", e);
        }
        return json;
    }
}
