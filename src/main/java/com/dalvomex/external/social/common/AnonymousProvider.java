/*
 * An authentication provider with no remote step. authorize succeeds at once,
 * restoreAuthentication always accepts, and every URL and token getter returns null. The only
 * identity it produces is the random id built by getAuthData.
 */
package com.dalvomex.external.social.common;

import android.content.Context;

import com.dalvomex.exception.MLExceptionHandler;

import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AnonymousProvider extends AuthenticationProvider {

    private Anonymous platform;

    public AnonymousProvider() {
        this.platform = new Anonymous();
    }

    @Override
    public void authorize(final AuthenticationCallback callback) {
        // A null callback is allowed; success is reported on the caller's thread before authorize
        // returns.
        if (null != callback) callback.onSuccess();
    }

    @Override
    public void requestAccessToken(Map<String, String> params, AuthenticationCallback callback) {
    }

    @Override
    public void setContext(Context context) {
    }

    @Override
    public Platform getPlatform() {
        return this.platform;
    }

    @Override
    public void deauthorize() {
    }

    @Override
    public String getAuthType() {
        return "anonymous";
    }

    @Override
    public JSONObject getAuthData() {
        JSONObject auth = new JSONObject();
        try {
            // A new random UUID on every call, so two calls give two different ids and nothing
            // ties later calls to an earlier one.
            auth.put("id", UUID.randomUUID().toString());
        } catch (JSONException e) {
            // Rethrows whatever MLExceptionHandler.encodeJsonError builds for the key "id".
            throw MLExceptionHandler.encodeJsonError("id", e);
        }
        return auth;
    }

    @Override
    public boolean restoreAuthentication(JSONObject authData) {
        return true;
    }

    @Override
    public String getAccessToken() {
        return null;
    }

    @Override
    public String getAccessTokenUrl(Map<String, String> params) {
        return null;
    }

    @Override
    public String getAuthorizeUrl() {
        return null;
    }

    @Override
    public String getRedirectUrl() {
        return null;
    }
}
