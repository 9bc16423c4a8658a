/*
 * Builds, without executing, the commands for fetching campaigns and posting analytics; both are
 * POSTs with the default headers.
 */
package com.dalvomex;

import com.dalvomex.internal.marketing.Campaign;

import java.util.List;

import org.json.JSONObject;

class MarketingCommandCreator {

    public static Command constructFindCampaigns(MLCallback<List<Campaign>> callback) {
        String url = String.format("%s/campaigns/query", DalvoMex.restApiUrl);
        // No body is set; the request is just the POST to the query URL.
        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(MLRequest.Method.POST)
                .headers(MLHeaders.defaultHeaders())
                .build();
        // Unlike constructAnalytics, this uses the Command constructor with a task instead of
        // Command.createCommand.
        return new Command(request, new TaskFindCampaign(callback));
    }

    /**
     * Posts one cached marketing analytics entry; no task is attached, the caller runs its own.
     */
    public static Command constructAnalytics(JSONObject object) {
        MLRequest request = new MLRequest.Builder()
                .url(DalvoMex.trackEventApiUrl)
                .method(MLRequest.Method.POST)
                .body(MLRequest.Body.from(object))
                .headers(MLHeaders.defaultHeaders())
                .build();
        return Command.createCommand(request, null);
    }
}
