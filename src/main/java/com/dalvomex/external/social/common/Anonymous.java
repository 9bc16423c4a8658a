package com.dalvomex.external.social.common;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Platform of an anonymous account: no tokens, and its only profile data is its id.
 */
public class Anonymous extends Platform {

    public Anonymous() {
        super();
    }

    /**
     * There is no remote profile to fetch, so the callback gets the auth info at once.
     */
    @Override
    public void requestMe(SignRequestCallback callback) {
        callback.done(new JSONObject(getAuthInfo()), null);
    }

    @Override
    public Map<String, String> getAuthInfo() {
        // A new map on every call, so a caller that changes it leaves the platform untouched.
        Map<String, String> authInfo = new HashMap<String, String>();
        authInfo.put("id", platformId);
        return authInfo;
    }

    @Override
    public Map<String, Object> getOtherInfo() {
        // Returns the inherited map itself, so changes made by a caller are seen by this platform.
        return otherInfos;
    }
}
