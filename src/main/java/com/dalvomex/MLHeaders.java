package com.dalvomex;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The headers every REST call carries: the app id, the client key and, when there is one, the
 * session token. Each call returns a fresh mutable map.
 */
class MLHeaders {

    static final String APP_ID = "X-ML-AppId";
    static final String API_KEY = "X-ML-APIKey";
    static final String SESSION_TOKEN = "X-ML-Session-Token";

    /**
     * Includes the current user's session token.
     */
    static Map<String, String> defaultHeaders() {
        return defaultHeaders(true);
    }

    static Map<String, String> defaultHeaders(boolean withCurrentSessionToken) {
        // false sends only the app id and key, for calls made outside the current user's session.
        return defaultHeaders(withCurrentSessionToken ? MLUser.getCurrentSessionToken() : null);
    }

    static Map<String, String> defaultHeaders(String sessionToken) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put(APP_ID, DalvoMex.getApplicationId());
        headers.put(API_KEY, DalvoMex.getClientKey());
        signSessionToken(headers, sessionToken);
        return headers;
    }

    /**
     * Sets the session token header; a null or empty token leaves the map as it is.
     */
    static void signSessionToken(Map<String, String> headers, String sessionToken) {
        // isEmpty treats null and "" alike, so an absent token never produces a blank header.
        if (!TextUtils.isEmpty(sessionToken)) {
            headers.put(SESSION_TOKEN, sessionToken);
        }
    }
}
