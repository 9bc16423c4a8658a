/*
 * Represents removal of a field as one shared instance: encoding gives a JSON object whose "__op"
 * is "Delete", and applying it returns null whatever the old value was.
 */
package com.dalvomex;

import org.json.JSONException;
import org.json.JSONObject;

final class OperationDelete implements FieldOperation {
    private static final OperationDelete sInstance = new OperationDelete();

    public static OperationDelete getInstance() {
        return sInstance;
    }

    private OperationDelete() {
    }

    @Override
    public Object encode(MLObjectEncodingStrategy strategy) throws JSONException {

        JSONObject output = new JSONObject();
        output.put("__op", "Delete");
        return output;
    }

    @Override
    public Object apply(Object oldValue, MLObject object, String key) {
        return null;
    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public FieldOperation mergeWithPrevious(FieldOperation previous) {
        // Any earlier pending operation on the field is dropped, so a delete always wins over what
        // came before it.
        return this;
    }
}
