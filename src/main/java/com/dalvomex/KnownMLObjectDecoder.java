/*
 * Decodes pointers from a map of already fetched objects keyed by object id, ignoring className
 * for hits. When the map is null or lacks the id, it falls back to the base decoder.
 */
package com.dalvomex;

import java.util.Map;

/**
 * The decoder with fetched MLObjects.
 */
class KnownMLObjectDecoder extends MLDecoder {
    private Map<String, MLObject> fetchedObjects;

    public KnownMLObjectDecoder(Map<String, MLObject> fetchedObjects) {
        this.fetchedObjects = fetchedObjects;
    }

    @Override
    public MLObject decodePointer(String className, String objectId) {
        if (fetchedObjects != null && fetchedObjects.containsKey(objectId)) {
            return fetchedObjects.get(objectId);
        }
        return super.decodePointer(className, objectId);
    }
}
