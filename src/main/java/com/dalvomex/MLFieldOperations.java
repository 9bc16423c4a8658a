/*
 * Decodes an encoded field operation by looking up the decoder registered for its "__op" name. The
 * registry starts empty, and registerDefaultDecoders must run before decode can handle Delete, Add
 * or Remove. Payload values go through the given MLDecoder, so nested SDK types come back as SDK
 * objects.
 */
package com.dalvomex;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns an encoded operation {"__op": name, …} back into a FieldOperation, through a decoder
 * registered per operation name.
 */
final class MLFieldOperations {

    interface FieldOperationDecoder {
        FieldOperation decode(JSONObject object, MLDecoder decoder) throws JSONException;
    }

    /**
     * A concurrent map, so lookups on worker threads are safe alongside registration.
     */
    private static final Map<String, FieldOperationDecoder> sDecoders =
            new ConcurrentHashMap<String, FieldOperationDecoder>();

    private MLFieldOperations() {
    }

    /**
     * Calling this again simply replaces the three entries with equal ones.
     */
    static void registerDefaultDecoders() {
        sDecoders.put("Delete", new FieldOperationDecoder() {
            @Override
            public FieldOperation decode(JSONObject object, MLDecoder decoder) {
                // Delete carries no payload, so the shared instance is returned and the JSON is
                // ignored.
                return OperationDelete.getInstance();
            }
        });
        sDecoders.put("Add", new FieldOperationDecoder() {
            @Override
            public FieldOperation decode(JSONObject object, MLDecoder decoder) throws JSONException {
                // The "objects" array is required: getJSONArray throws if it is missing. For
                // example, {"__op":"Add","objects":[1,2]} becomes an OperationAdd over the list
                // [1, 2].
                return new OperationAdd(decoder.convertJSONArrayToList(object.getJSONArray("objects")));
            }
        });
        sDecoders.put("Remove", new FieldOperationDecoder() {
            @Override
            public FieldOperation decode(JSONObject object, MLDecoder decoder) throws JSONException {
                return new OperationRemove(decoder.convertJSONArrayToList(object.getJSONArray("objects")));
            }
        });
    }

    static FieldOperation decode(JSONObject encoded, MLDecoder decoder) throws JSONException {
        // optString yields an empty string when "__op" is absent, which finds no decoder and
        // reaches the exception below.
        String op = encoded.optString("__op");
        FieldOperationDecoder operationDecoder = sDecoders.get(op);
        if (operationDecoder == null) {
            // An unknown or unregistered name fails with IllegalArgumentException rather than a
            // JSONException.
            throw new IllegalArgumentException("Unable to decode operation of type " + op);
        }
        return operationDecoder.decode(encoded, decoder);
    }
}
