/*
 * Declares the operations each login provider implements: authorize, token exchange, auth data and
 * restore. It also gives subclasses a shared loading-dialog helper. showDialog stores the dialog
 * in a field so dismissDialog can close it later, and a user cancel is routed to the callback's
 * onCancel. ProviderAdapter repeats a subset of these operations and adds an activity-result hook.
 */
package com.dalvomex.external.social.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.Map;

import org.json.JSONObject;

public abstract class AuthenticationProvider {

    public abstract void authorize(AuthenticationCallback callback);

    public abstract String getAuthorizeUrl();

    public abstract String getAccessTokenUrl(Map<String, String> params);

    public abstract String getAccessToken();

    public abstract void requestAccessToken(Map<String, String> params, AuthenticationCallback callback);

    public abstract void setContext(Context context);

    public abstract Platform getPlatform();

    public abstract void deauthorize();

    public abstract String getAuthType();

    public abstract JSONObject getAuthData();

    public abstract boolean restoreAuthentication(JSONObject authData);

    public abstract String getRedirectUrl();

    /**
     * Holds only the dialog from the latest showDialog call; dismissDialog acts on this one.
     */
    protected ProgressDialog progressDialog;

    /**
     * Show loading dialog
     */
    protected void showDialog(Context context, final AuthenticationCallback callback) {
        // Each call replaces the field, so an earlier dialog that is still showing can no longer
        // be dismissed through dismissDialog.
        this.progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Loading...");
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The callback may be null, in which case cancelling only closes the dialog.
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });
        progressDialog.show();
    }

    /**
     * Dismiss Dialog
     */
    protected void dismissDialog() {
        // Calling this before any showDialog, or twice, does nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                // Any exception from dismiss is caught and dropped, so it does not reach the
                // caller.
                progressDialog.dismiss();
            } catch (Exception e) {
                // ignored
            }
        }
    }

    /**
     * Authentication Process Callback.
     */
    public abstract static class AuthenticationCallback {

        public abstract void onSuccess();

        public abstract void onCancel();

        public abstract void onError(Throwable error);
    }

    public abstract static class ProviderAdapter {

        public abstract void authorize(AuthenticationCallback callback);

        public abstract void deauthorize();

        public abstract void requestAccessToken(Map<String, String> params, AuthenticationCallback callback);

        public abstract boolean restoreAuthentication(JSONObject authData);

        /**
         * Empty by default, so only adapters that need activity results override it.
         */
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
        }
    }
}
