package com.dalvomex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Appends objects to an array field: {"__op":"Add","objects":[…]}.
 */
class OperationAdd implements FieldOperation {

    /**
     * A copy is taken at construction, so later changes to the caller's collection don't show.
     */
    private final List<Object> objects = new ArrayList<Object>();

    OperationAdd(Collection<?> objects) {
        this.objects.addAll(objects);
    }

    @Override
    public Object encode(MLObjectEncodingStrategy strategy) throws JSONException {
        JSONObject output = new JSONObject();
        output.put("__op", "Add");
        output.put("objects", MLEncoder.encode(objects, strategy));
        return output;
    }

    /**
     * Returns a new list, so the old value (which may be shared with the server data) is left as it
     * was.
     */
    @Override
    public Object apply(Object oldValue, MLObject object, String key) {
        List<Object> result = new ArrayList<Object>();
        if (oldValue instanceof Collection) {
            result.addAll((Collection<?>) oldValue);
        } else if (oldValue != null) {
            // A non-collection value, such as a string, can't be appended to.
            throw new IllegalArgumentException("Operation is invalid after previous operation.");
        }
        // Duplicates are kept: adding [a] to [a] gives [a, a].
        result.addAll(objects);
        return result;
    }

    @Override
    public Object getValue() {
        return objects;
    }

    /**
     * An add after a remove has no single-operation form, so that merge throws
     * IllegalArgumentException.
     */
    @Override
    public FieldOperation mergeWithPrevious(FieldOperation previous) {
        if (previous == null) {
            return this;
        }
        if (previous instanceof OperationDelete) {
            // Delete then add [x] becomes set [x].
            return new OperationSet(objects);
        }
        if (previous instanceof OperationSet) {
            // Set [a] then add [b] becomes set [a, b].
            return new OperationSet(apply(previous.getValue(), null, null));
        }
        if (previous instanceof OperationAdd) {
            // The previous objects come first to keep the order: add [a] then add [b] becomes add
            // [a, b].
            List<Object> merged = new ArrayList<Object>(((OperationAdd) previous).objects);
            merged.addAll(objects);
            return new OperationAdd(merged);
        }
        throw new IllegalArgumentException("Operation is invalid after previous operation.");
    }
}
