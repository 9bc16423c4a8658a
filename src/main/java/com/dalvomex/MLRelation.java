package com.dalvomex;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.json.JSONObject;

/**
 * A relation field of an MLObject: a set of objects of one class, sent as
 * {"__type":"Relation","className"}. Objects found through a $relatedTo query on it are kept as
 * known members.
 */
public class MLRelation<T extends MLObject> {
    private String targetClass;
    /**
     * Identity-based, so two objects that are equal() are still both kept. The set is also the
     * lock in addKnownObject.
     */
    private final Set<T> knownObjects = Collections.newSetFromMap(new IdentityHashMap<T, Boolean>());

    MLRelation() {
    }

    MLRelation(JSONObject json, MLDecoder decoder) {
        // A null default leaves targetClass unset, so addKnownObject can fill it in later.
        targetClass = json.optString("className", null);
    }

    /**
     * The first known object also fixes the target class when the server has not named one.
     */
    void addKnownObject(T object) {
        synchronized (knownObjects) {
            knownObjects.add(object);
            if (targetClass == null) {
                targetClass = object.getClassName();
            }
        }
    }

    String getTargetClass() {
        return targetClass;
    }
}
