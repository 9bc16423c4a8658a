/*
 * Flat, table-shaped form of a campaign, with one field per campaign column. metaData and
 * targetEvent are held as JSON text rather than parsed objects. CampaignDao.mapRow builds it
 * through create, and assemble(CampaignEntity) turns it back into columns.
 */
package com.dalvomex.internal.marketing;

import com.dalvomex.internal.database.BaseEntity;

public class CampaignEntity extends BaseEntity {

    /**
     * The table's _id, separate from objectId, which holds the campaignId column.
     */
    private long id;
    private String objectId;
    private int targetPer;
    private long start;
    private long end;
    private String scheduling;
    private int visibility;
    /**
     * The whole campaign JSON as text, as written from Campaign.getMetaDataString.
     */
    private String metaData;
    private String creativeId;
    private String title;
    private String type;
    /**
     * JSON array text as stored, not the parsed array that Campaign.matchesEvent scans.
     */
    private String targetEvent;
    private int percent;
    private String status;

    /**
     * Positional factory whose adjacent parameters share types, so swapping two of them still
     * compiles. Its order (objectId, targetPer, creativeId, start, end, metaData, ...) is not the
     * table's column order. visibility and targetEvent are assigned directly because they have no
     * setters.
     */
    public static CampaignEntity create(long id, String objectId, int targetPer, String creativeId, long start, long end,
            String metaData, String scheduling, String title, String type, int visibility, String targetEvent,int percent,String status) {
        CampaignEntity campaignEntity = new CampaignEntity();
        campaignEntity.setId(id);
        campaignEntity.setObjectId(objectId);
        campaignEntity.setTargetPer(targetPer);
        campaignEntity.setCreativeId(creativeId);
        campaignEntity.setStart(start);
        campaignEntity.setEnd(end);
        campaignEntity.setMetaData(metaData);
        campaignEntity.setScheduling(scheduling);
        campaignEntity.setTitle(title);
        campaignEntity.setType(type);
        campaignEntity.visibility = visibility;
        campaignEntity.targetEvent = targetEvent;
        campaignEntity.setPercent(percent);
        campaignEntity.setStatus(status);
        return campaignEntity;
    }

    public int getVisibility() {
        return visibility;
    }


    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public int getTargetPer() {
        return targetPer;
    }

    public void setTargetPer(int targetPer) {
        this.targetPer = targetPer;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public void setCreativeId(String creativeId) {
        this.creativeId = creativeId;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public String getMetaData() {
        return metaData;
    }

    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }

    public String getScheduling() {
        return scheduling;
    }

    public void setScheduling(String scheduling) {
        this.scheduling = scheduling;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTargetEvent() {
        return targetEvent;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
