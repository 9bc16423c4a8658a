package com.dalvomex;

import org.json.JSONObject;

/**
 * Decides how MLEncoder writes an MLObject that another value refers to.
 */
interface MLObjectEncodingStrategy {
    /**
     * Returns the JSON written in place of a referenced object.
     */
    JSONObject encodeRelatedObject(MLObject object);
}
