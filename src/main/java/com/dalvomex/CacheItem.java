/*
 * Wraps an object as a cache entry. The object is encoded with the pointer-or-local-id strategy
 * under one fixed key, and an MD5 of that JSON text becomes its identity, so two items whose
 * encodings match compare equal and hash alike.
 */
package com.dalvomex;

import com.dalvomex.utils.Md5;

import org.json.JSONException;
import org.json.JSONObject;

class CacheItem {
    private final static String CACHE_KEY = "object";
    private JSONObject jsonObject = new JSONObject();
    private String hashValue;
    public CacheItem(Object obj)throws JSONException{
        jsonObject.put(CACHE_KEY, MLEncoder.encode(obj,PointerOrLocalIdEncodingStrategy.getInstance()));
        hashValue = Md5.encode(jsonObject.toString());
    }
    @Override
    public boolean equals(Object o) {
        if (null != o && o instanceof CacheItem) {
            CacheItem cacheItem = (CacheItem) o;
            return hashValue.equals(cacheItem.hashValue);
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return hashValue.hashCode();
    }

    /**
     * Returns the encoded value rather than the wrapper. If the key lookup throws, it logs the
     * error and yields null.
     */
    public Object getJSONObject() {
        try {
            return jsonObject.get(CACHE_KEY);
        } catch (JSONException e) {
            MLLog.e("Unable to encode the cache.\n" + e.getMessage());
        }
        return null;
    }
}
