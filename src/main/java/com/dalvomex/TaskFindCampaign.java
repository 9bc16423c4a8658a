/*
 * Builds Campaign objects from a JSON array reply, keeping them in reply order, and delivers the
 * list once every entry has been handled.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.internal.marketing.Campaign;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * find campaign
 */
class TaskFindCampaign extends TaskJSONArray {

    private List<Campaign> list = new ArrayList<>();

    TaskFindCampaign(MLCallback<List<Campaign>> callback) {
        super(callback);
    }

    @Override
    void validateResponse(JSONArray jsonArray) throws MLException {
        // An empty or absent array ends as a not-found error, so a reply without entries never
        // reaches the callback as an empty list.
        if (jsonArray == null || jsonArray.length() == 0) {
            throw MLExceptionHandler.notFound();
        }
    }

    @Override
    void handleEachObject(int i, JSONObject jsonObject) {
        if(jsonObject == JSONObject.NULL) {
            return;
        }
        // add to campaign list
        Campaign campaign = Campaign.fromJSON(jsonObject);
        // Entries pile up in this field across handleEachObject calls, and afterRequest hands over
        // the whole list.
        list.add(campaign);
    }

    @Override
    void afterRequest(JSONArray array) {
        onSuccess(callback, list);
    }
}
