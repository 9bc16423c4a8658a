/*
 * Holds one event-to-campaign pairing as plain data; create is the only code that assigns the
 * private id, which has no getter or setter, while the event and campaign ids can still be
 * replaced through their setters after creation.
 */
package com.dalvomex.internal.marketing;

import com.dalvomex.internal.database.BaseEntity;

/**
 * One row of the event table: the campaign last matched for an event.
 */
public class EventEntity extends BaseEntity {

    private long id;
    private String eventId;
    private String campaignId;

    public static EventEntity create(long id, String eventId, String campaignId) {
        EventEntity eventEntity = new EventEntity();
        eventEntity.id = id;
        eventEntity.setEventId(eventId);
        eventEntity.setCampaignId(campaignId);
        return eventEntity;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }
}
