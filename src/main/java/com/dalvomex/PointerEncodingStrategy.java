/*
 * A singleton encoding strategy that refuses unsaved objects. It throws IllegalStateException for
 * a transient MLObject and otherwise returns the parent's pointer JSON.
 */
package com.dalvomex;

import org.json.JSONObject;

class PointerEncodingStrategy extends PointerOrLocalIdEncodingStrategy {

    public final static PointerEncodingStrategy sInstance = new PointerEncodingStrategy();

    private PointerEncodingStrategy() {
    }

    static PointerEncodingStrategy getInstance() {
        return sInstance;
    }

    @Override
    public JSONObject encodeRelatedObject(MLObject object) {
        // Without this check, the parent would return an empty JSON object for such an object.
        if (object.isTransient()) {
            throw new IllegalStateException("Unable to encode an association with an unsaved MLObject.");
        }
        return super.encodeRelatedObject(object);
    }

}
