/*
 * Holds one in-app marketing campaign parsed from server JSON and carries it to the campaign
 * table. fromJSON reads the scalar fields, keeps the whole object as metaData, turns the
 * creativeList object into Creative instances and fills the timestamps. CampaignDao then stores
 * metaData and targetEvent as JSON text. matchesEvent and isDuringStartAndEnd decide whether the
 * campaign applies to an event at a given time. Visibility, percent, id and the target creative
 * are not read from JSON; only their setters assign them.
 */
package com.dalvomex.internal.marketing;

import android.text.TextUtils;

import com.dalvomex.MLLog;
import com.dalvomex.utils.MLUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class  Campaign {

    private static final String TAG = Campaign.class.getSimpleName();

    /**
     * Tags held in showByInstallation. NOT_TAGGED (0) is also the field's default, so a freshly
     * parsed campaign starts untagged.
     */
    public static final int VISIBLE_BY_THE_INSTALLATION = 1;
    public static final int INVISIBLE_BY_THE_INSTALLATION = 2;
    public static final int NOT_TAGGED = 0;

    private static final String KEY_CREATED_AT = "createdAt";
    private static final String KEY_UPDATED_AT = "updatedAt";
    private static final String KEY_TYPE = "type";
    private static final String KEY_TITLE = "title";
    private static final String KEY_TARGET_EVENT = "targetEvent";
    private static final String KEY_TARGET_PER = "targetPer";
    private static final String KEY_SCHEDULING = "scheduling";
    private static final String KEY_OBJECT_ID = "objectId";
    private static final String KEY_START = "start";
    private static final String KEY_END = "end";
    /**
     * Sentinel for end meaning the campaign has no end time; see isDuringStartAndEnd.
     */
    private static final int NEVER_END = -1;
    private static final String KEY_CREATIVE_LIST = "creativeList";
    private static final String KEY_STATUS="status";

    /**
     * Database row id, -1 until setId assigns one.
     */
    private long id = -1;
    private String scheduling;
    private long start;
    private long end;
    private String title;
    private String type;
    private String objectId;

    private String targetCreativeId;
    private Creative targetCreative;
    /**
     * The entire campaign JSON object, not a sub-object; it is stored as text in the metaData
     * column.
     */
    private JSONObject metaData;
    private JSONArray targetEvent;
    private int targetPer;
    private Date createdAt;
    private Date updatedAt;
    private List<Creative> creatives;

    private int showByInstallation;
    private boolean isValid=false;
    private String status;
    private int percent;

    public boolean isValid() {
        return isValid;
    }

    public void setIsValid(boolean isValid) {
        this.isValid = isValid;
    }

    public String getScheduling() {
        return scheduling;
    }

    public String getMetaDataString() {
        return null == metaData ? null : metaData.toString();
    }

    public String getTargetEventString() {
        return null == targetEvent ? null : targetEvent.toString();
    }

    /**
     * Returns true when any element of targetEvent equals event exactly. A missing or empty array
     * matches nothing. An element that cannot be read as a string is logged, and the scan goes on
     * to the next element. Example: with ["open","buy"], "buy" matches and "Buy" does not.
     */
    public boolean matchesEvent(String event) {
        if (null == targetEvent || 0 == targetEvent.length()) {
            return false;
        }

        int len = targetEvent.length();
        for (int i = 0; i < len; i++) {
            try {
                if (event.equals(targetEvent.getString(i))) {
                    return true;
                }
            } catch (JSONException e) {
                MLLog.e(TAG, "Unable to parse target event.", e);
            }
        }

        return false;
    }

    public int getTargetPer() {
        return targetPer;
    }

    public int getVisibility() {
        return showByInstallation;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setVisibility(int showByInstallation) {
        this.showByInstallation = showByInstallation;
    }

    public String getTargetCreativeId() {
        return targetCreativeId;
    }

    /**
     * True only for a non-empty id. An id set through setTargetCreativeId counts even when no
     * Creative object is attached.
     */
    public boolean hasTargetCreative() {
        return !TextUtils.isEmpty(targetCreativeId);
    }

    public boolean hasCreativeList(){
        return  (null !=  creatives && creatives.size() > 0);
    }

    public List<Creative> getCreativeList(){
        return creatives;
    }

    /**
     * Keeps targetCreativeId in step with the object and clears it when null is passed.
     * setTargetCreativeId, by contrast, leaves targetCreative untouched.
     */
    public void setTargetCreative(Creative targetCreative) {
        if (null == targetCreative) {
            this.targetCreativeId = null;
        } else {
            this.targetCreativeId = targetCreative.getObjectId();

        }
        this.targetCreative = targetCreative;
    }

    public void setTargetCreativeId(String targetCreativeId) {
        this.targetCreativeId = targetCreativeId;
    }

    public Creative getTargetCreative() {
        return targetCreative;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    /**
     * Three cases are checked in order. Start and end both 0 means there is no window, so it
     * always matches. An end of NEVER_END means open-ended from start. Otherwise both bounds are
     * inclusive. Example: with start 100 and end 200 the result is true at 100 and at 200, and
     * false at 99 or 201. With start 100 and end -1 it is true for any time from 100 on. A JSON
     * campaign without start or end parses both as 0, so it is always in range.
     */
    public boolean isDuringStartAndEnd(long currentTime) {
        if (this.start == 0 && this.end == 0) {
            return true;
        } else if (this.end == NEVER_END && currentTime >= this.start) {
            return true;
        } else if (this.end != NEVER_END && currentTime >= this.start && currentTime <= this.end) {
            return true;
        }
        return false;
    }

    public String getType(){
        return type;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getTitle() {
        return title;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }


    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Fields missing from the JSON fall back to the optLong, optInt and optString defaults.
     * targetEvent stays null when it is absent or not an array. Creative.fromJSON can throw an
     * unchecked exception, which is not caught here and aborts parsing of the whole campaign.
     */
    public static Campaign fromJSON(JSONObject campaignJSON) {
        Campaign campaign = new Campaign();
        campaign.start = campaignJSON.optLong(KEY_START);
        campaign.end = campaignJSON.optLong(KEY_END);
        campaign.scheduling = campaignJSON.optString(KEY_SCHEDULING);
        campaign.targetPer = campaignJSON.optInt(KEY_TARGET_PER);
        campaign.title = campaignJSON.optString(KEY_TITLE);
        campaign.type = campaignJSON.optString(KEY_TYPE);
        campaign.objectId = campaignJSON.optString(KEY_OBJECT_ID);
        campaign.metaData = campaignJSON;
        campaign.targetEvent = campaignJSON.optJSONArray(KEY_TARGET_EVENT);
        campaign.status = campaignJSON.optString(KEY_STATUS);


        // Both timestamps are read; a missing updatedAt is copied from createdAt below.
        if (campaignJSON.has(KEY_CREATED_AT)) {
            String time = campaignJSON.optString(KEY_CREATED_AT);
            if (null !=time) {
                campaign.createdAt = MLUtils.stringToDate(time);
            }
        }
        if (campaignJSON.has(KEY_UPDATED_AT)) {
            String time = campaignJSON.optString(KEY_UPDATED_AT);
            if (null !=time) {
                campaign.updatedAt = MLUtils.stringToDate(time);
            }
        }
        if (campaign.createdAt != null && campaign.updatedAt == null) {
            campaign.updatedAt = campaign.createdAt;
        }

        // Each property name of creativeList becomes that Creative's objectId. Entries that are
        // not JSON objects make Creative.fromJSON return null and are skipped. creatives stays
        // null when the object is absent or empty.
        if (campaignJSON.has(KEY_CREATIVE_LIST)) {
            JSONObject creativeObj = campaignJSON.optJSONObject(KEY_CREATIVE_LIST);
            if (null != creativeObj && creativeObj.length() > 0) {
                List<Creative> creativeList = new ArrayList<>();
                Iterator<String> keys = creativeObj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Creative creative = Creative.fromJSON(key, creativeObj.optJSONObject(key));
                    if (null != creative) {
                        creativeList.add(creative);
                    }
                }
                campaign.creatives = creativeList;
            }
        }
        return campaign;
    }

    /**
     * Only this setter assigns percent; CampaignDao writes it to the percent column.
     */
    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getPercent() {
        return percent;
    }

    public void setType(String type) {
        this.type = type;
    }
}
