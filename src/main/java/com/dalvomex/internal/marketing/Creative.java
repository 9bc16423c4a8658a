/*
 * Parses one entry of a campaign's creativeList into image URLs and sizes for phone and tablet.
 * The content and size sections are each optional. When a section is present, it must hold both a
 * phone part and a tablet part, each with url, or with height and width. Otherwise parsing fails
 * with the unchecked exception from MLExceptionHandler. The property name under which the entry
 * sits becomes its objectId.
 */
package com.dalvomex.internal.marketing;

import com.dalvomex.exception.MLExceptionHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class Creative {

    private static final String KEY_SIZE = "size";
    private static final String KEY_HEIGHT = "height";
    private static final String KEY_WIDTH = "width";
    private static final String KEY_CONTENT = "content";
    private static final String KEY_URL = "url";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_TABLET = "tablet";
    private static final String KEY_POSITION = "position";
    private int phoneHeight;
    private int phoneWidth;
    private int tabletHeight;
    private int tabletWidth;
    private String phoneUrl;
    private String tabletUrl;
    private String objectId;
    private String position;

    public String getObjectId() {
        return objectId;
    }

    public String getPosition() {
        return position;
    }

    public String getPhoneUrl() {
        return phoneUrl;
    }

    public String getTabletUrl() {
        return tabletUrl;
    }

    public int getPhoneHeight() {
        return phoneHeight;
    }

    public int getPhoneWidth() {
        return phoneWidth;
    }

    public int getTabletHeight() {
        return tabletHeight;
    }

    public int getTabletWidth() {
        return tabletWidth;
    }


    /**
     * Returns null when the key or the object is null; otherwise it always returns a Creative. The
     * position comes from optString. URLs stay null and sizes stay 0 for an optional section that
     * is missing.
     */
    public static Creative fromJSON(String key, JSONObject creativeJson) {
        if (null == key || creativeJson == null) {
            return null;
        }
        Creative creative = new Creative();
        creative.position = creativeJson.optString(KEY_POSITION);

        JSONObject contentJSON = creativeJson.optJSONObject(KEY_CONTENT);
        if (contentJSON != null) {
            try {
                // getJSONObject and getString throw instead of returning defaults, so a content
                // section without phone.url counts as malformed rather than being skipped.
                JSONObject phoneURLObj = contentJSON.getJSONObject(KEY_PHONE);
                creative.phoneUrl = phoneURLObj.getString(KEY_URL);
            } catch (JSONException e) {
                throw MLExceptionHandler.parseJsonError(e);
            }
            try {
                JSONObject tabletURLObj = contentJSON.getJSONObject(KEY_TABLET);
                creative.tabletUrl = tabletURLObj.getString(KEY_URL);
            } catch (JSONException e) {
                throw MLExceptionHandler.parseJsonError(e);
            }
        }
        JSONObject sizeJSON = creativeJson.optJSONObject(KEY_SIZE);
        if (sizeJSON != null) {
            try {
                // getInt throws when height or width is missing or cannot be converted to an int.
                JSONObject phoneSizeObj = sizeJSON.getJSONObject(KEY_PHONE);
                creative.phoneHeight = phoneSizeObj.getInt(KEY_HEIGHT);
                creative.phoneWidth = phoneSizeObj.getInt(KEY_WIDTH);
            } catch (JSONException e) {
                throw MLExceptionHandler.parseJsonError(e);
            }
            try {
                JSONObject tabletSizeObj = sizeJSON.getJSONObject(KEY_TABLET);
                creative.tabletHeight = tabletSizeObj.getInt(KEY_HEIGHT);
                creative.tabletWidth = tabletSizeObj.getInt(KEY_WIDTH);
            } catch (JSONException e) {
                throw MLExceptionHandler.parseJsonError(e);
            }
        }
        creative.objectId = key;
        return creative;
    }
}
