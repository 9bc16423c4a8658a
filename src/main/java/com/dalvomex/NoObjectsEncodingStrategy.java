package com.dalvomex;

import org.json.JSONObject;

/**
 * A static reference to a strategy which will not allow the encoding of DalvoMexObjects.
 */
class NoObjectsEncodingStrategy implements MLObjectEncodingStrategy {

    /**
     * Eagerly created singleton. The private constructor keeps this the only instance.
     */
    private static final NoObjectsEncodingStrategy sInstance = new NoObjectsEncodingStrategy();

    private NoObjectsEncodingStrategy() {
        // do nothing
    }

    /**
     * Gets the instance of the NoObjectEncodingStrategy
     *
     * @return the instance of NoObjectEncodingStrategy
     */
    static NoObjectsEncodingStrategy getInstance() {
        return sInstance;
    }

    @Override
    public JSONObject encodeRelatedObject(MLObject object) {
        throw new IllegalArgumentException(
                "DalvoMexObjects not allowed here.");
    }
}
