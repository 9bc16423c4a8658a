/*
 * Reports file usage as a pair of fileNum as an int and fileCap as a long; optInt and optLong turn
 * missing fields into 0.
 */
package com.dalvomex;

import androidx.core.util.Pair;

import com.dalvomex.exception.MLException;

import org.json.JSONObject;

/**
 * file usage
 */
class TaskGetUsage extends TaskJSONObject {

    TaskGetUsage(MLCallback<Pair<Integer, Long>> callback) {
        super(callback);
    }

    @Override
    protected void handleResponse(JSONObject object) throws MLException {
        int count = object.optInt("fileNum");
        long size = object.optLong("fileCap");
        onSuccess(callback, new Pair<Integer, Long>(count, size));
    }
}
