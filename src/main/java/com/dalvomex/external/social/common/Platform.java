/*
 * Holds one login platform's account state: platform id, access and refresh tokens, an optional
 * Context and a map of extra values. isAuthorized depends only on accessToken being non-empty, so
 * null or "" means not authorized whatever else is set. Subclasses supply requestMe, getAuthInfo
 * and getOtherInfo.
 */
package com.dalvomex.external.social.common;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class Platform {

    protected String platformId;
    protected String accessToken;
    protected String refreshToken;
    protected Context context;
    /**
     * Created in both constructors, so addInfo never finds it null.
     */
    protected Map<String, Object> otherInfos;

    public Platform(Context context) {
        this.context = context;
        this.otherInfos = new HashMap<String, Object>();
    }

    public Platform() {
        this.otherInfos = new HashMap<String, Object>();
    }

    public abstract void requestMe(SignRequestCallback callback);

    public abstract Map<String, String> getAuthInfo();

    public abstract Map<String, Object> getOtherInfo();

    public void addInfo(String key, Object val) {
        // A repeated key replaces the earlier value.
        this.otherInfos.put(key, val);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public boolean isAuthorized() {
        // TextUtils.isEmpty treats null and "" alike, so a cleared token makes this false.
        return !TextUtils.isEmpty(this.accessToken);
    }

    public interface SignRequestCallback {

        void done(JSONObject data, Exception e);
    }

    public String getPlatformId() {
        return platformId;
    }

    public void setPlatformId(String platformId) {
        this.platformId = platformId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getRefreshToken() {
        return this.refreshToken;
    }
}
