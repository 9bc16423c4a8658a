/*
 * Holds one in-app marketing message: where it is placed, the URL or HTML path to show, its width
 * and height, and the campaign and creative it came from. The location is stored in lower case so
 * it can be compared with the LOCATION_ constants, and toString labels the message by campaign
 * title and target creative when both are present.
 */
package com.dalvomex.internal.marketing;

import java.util.Locale;

public class MarketingMessage {

    public static final String LOCATION_TOP = "top";
    public static final String LOCATION_CENTER = "center";
    public static final String LOCATION_BOTTOM = "bottom";
    public static final String LOCATION_FULL = "full";

    private String url;
    private String htmlPath;
    private String campaignId;
    private String location;
    private int width;
    private int height;

    private Campaign fromCampaign;

    public String getLocation() {
        return location;
    }

    public void setLocation(String loc) {
        // Locale.ENGLISH keeps the lowering independent of the device locale, so "TOP" always
        // becomes "top"; a null loc throws NullPointerException.
        this.location = loc.toLowerCase(Locale.ENGLISH);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHtmlPath() {
        return htmlPath;
    }

    public void setHtmlPath(String htmlPath) {
        this.htmlPath = htmlPath;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setFromCampaign(Campaign fromCampaign) {
        this.fromCampaign = fromCampaign;
    }

    public Campaign getFromCampaign() {
        return fromCampaign;
    }

    @Override
    public String toString() {
        // Falls back to Object's default text unless both the campaign and its target creative are
        // set, in which case the result is "title ~ objectId".
        String message = super.toString();
        if (null != fromCampaign) {
            if (null != fromCampaign.getTargetCreative()) {
                message = fromCampaign.getTitle();
                message += " ~ " + fromCampaign.getTargetCreative().getObjectId();
            }
        }
        return message;
    }
}
