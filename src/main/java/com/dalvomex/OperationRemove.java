package com.dalvomex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Removes every occurrence of the given objects from an array field:
 * {"__op":"Remove","objects":[…]}.
 */
class OperationRemove implements FieldOperation {

    /**
     * A copy is taken at construction, so later changes to the caller's collection don't show.
     */
    private final List<Object> objects = new ArrayList<Object>();

    OperationRemove(Collection<?> objects) {
        this.objects.addAll(objects);
    }

    @Override
    public Object encode(MLObjectEncodingStrategy strategy) throws JSONException {
        JSONObject output = new JSONObject();
        output.put("__op", "Remove");
        output.put("objects", MLEncoder.encode(objects, strategy));
        return output;
    }

    /**
     * Removing from a missing field leaves an empty list. A new list is returned.
     */
    @Override
    public Object apply(Object oldValue, MLObject object, String key) {
        List<Object> result = new ArrayList<Object>();
        if (oldValue instanceof Collection) {
            result.addAll((Collection<?>) oldValue);
        } else if (oldValue != null) {
            // A non-collection value, such as a string, has nothing to remove from.
            throw new IllegalArgumentException("Operation is invalid after previous operation.");
        }
        // Every element equal to a listed object is dropped: removing [a] from [a, b, a] gives
        // [b].
        result.removeAll(objects);
        return result;
    }

    @Override
    public Object getValue() {
        return objects;
    }

    /**
     * A remove after an add has no single-operation form, so that merge throws
     * IllegalArgumentException.
     */
    @Override
    public FieldOperation mergeWithPrevious(FieldOperation previous) {
        if (previous == null) {
            return this;
        }
        // The result becomes a plain set: set [a, b] then remove [a] becomes set [b].
        if (previous instanceof OperationDelete || previous instanceof OperationSet) {
            return new OperationSet(apply(previous.getValue(), null, null));
        }
        if (previous instanceof OperationRemove) {
            // Remove [a] then remove [b] becomes remove [a, b].
            List<Object> merged = new ArrayList<Object>(((OperationRemove) previous).objects);
            merged.addAll(objects);
            return new OperationRemove(merged);
        }
        throw new IllegalArgumentException("Operation is invalid after previous operation.");
    }
}
