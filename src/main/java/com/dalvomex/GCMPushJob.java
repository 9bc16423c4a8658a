/*
 * Keeps the device registered for push through Google Cloud Messaging. On create it reuses the
 * device token stored on the current installation only while the saved app version and the saved
 * MD5 of the manifest sender id still match the current values; otherwise it registers again on an
 * AsyncTask. A new registration puts the token on the installation, marks it as using GCM and
 * saves it. The version and sender-id hash are written to shared preferences only after that save
 * succeeds. getRegistrationId, getSenderId and the background task share the regId and gcm fields.
 */
package com.dalvomex;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dalvomex.exception.MLException;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.ManifestInfo;
import com.dalvomex.utils.Md5;
import com.dalvomex.utils.PreferencesUtils;

class GCMPushJob extends PushAdapter {
    private static final String TAG = "ML[GCMPushJob]";
    private static final String SENDER_ID_EXTRA = "com.dalvomex.push.gcm_sender_id";
    private static final String SENDER_ID_EXTRA_PREFIX = "id:";
    private static final String GCM_APP_VERSION = "gcm_appVersion";
    private static final String GCM_SENDER_ID = "gcm_senderId";

    private String regId;
    /**
     * Created in onCreate; the background task also creates it if it is still null when it runs.
     */
    private GoogleCloudMessaging gcm;


    GCMPushJob(Context context) {
        super(context);
    }

    @Override
    public void onCreate() {
        gcm = GoogleCloudMessaging.getInstance(context);
        regId = getRegistrationId(context);

        // getRegistrationId returns an empty string, not null, when no token is usable, so this
        // test alone decides whether to register again.
        if (regId.isEmpty()) {
            registerInBackground();
        }
    }


    /**
     * Returns the installation's device token only if it is non-empty, the saved app version
     * equals the current one, and the saved hash equals Md5 of the current sender id; otherwise
     * returns "". For example, a token saved under version "1.2" is dropped once the manifest
     * reports "1.3".
     */
    private String getRegistrationId(Context context) {
        String registrationId = MLInstallation.getCurrentInstallation().getDeviceToken();

        if (TextUtils.isEmpty(registrationId)) {
            MLLog.i(TAG, "Registration not found.");
            return "";
        }

        // Check if app was updated; if so, the stored registration ID is discarded.
        final String registeredVersion = PreferencesUtils.getString(context, DalvoMex.getPreferencesName(), GCM_APP_VERSION, null);
        final String currentVersion = ManifestInfo.getAppVersion(context);
        // A version that was never saved reads as null and so counts as changed.
        if (!currentVersion.equals(registeredVersion)) {
            MLLog.i(TAG, "App version has changed.");
            return "";
        }

        final String registeredSenderId = PreferencesUtils.getString(context, DalvoMex.getPreferencesName(), GCM_SENDER_ID, null);
        final String senderId = getSenderId();
        String md5SenderId = Md5.encode(senderId);
        if (!md5SenderId.equals(registeredSenderId)) {
            MLLog.i(TAG, "Sender id has changed.");
            return "";
        }

        return registrationId;
    }

    @SuppressWarnings("deprecation")
    private String getSenderId() {
        Bundle metadata = ManifestInfo.getApplicationMetaData(context);
        if (metadata != null) {
            String senderId = metadata.getString(SENDER_ID_EXTRA);
            if (MLUtils.isNotNullAndNotEmpty(senderId) && senderId.startsWith(SENDER_ID_EXTRA_PREFIX)) {
                senderId = senderId.substring(SENDER_ID_EXTRA_PREFIX.length());

                MLLog.i(TAG, "Using sender id " + senderId);
                return senderId;
            } else {
                if (!MLUtils.isNotNullAndNotEmpty(senderId))
                    return null;
                MLLog.e(TAG, "\"Found com.dalvomex.push.gcm_sender_id<meta-data> element with value \\\"\""
                        + senderId + "\"\\\", but the value is missing the expected \\\"id:\\\" \" + \"prefix.\")");
            }
        }

        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }


    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Saves the registration ID to the current installation and, once that succeeds,
     * stores the app version and the sender id hash in the application's shared preferences.
     */
    private void registerInBackground() {
        // register blocks on the network, so it runs in doInBackground; the message it returns is
        // logged by onPostExecute.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }

                    final String senderId = getSenderId();
                    if (senderId == null) {
                        // Jumps to the catch block below, which records the error message and
                        // still saves the installation.
                        throw new IllegalStateException("The senderId is not set up.");
                    }
                    regId = gcm.register(senderId);
                    msg = "Device registered, registration ID=" + regId + ", using sender id " + senderId;

                    MLInstallation installation = MLInstallation.getCurrentInstallation();
                    installation.setDeviceToken(regId);
                    installation.useGCM();
                    // Version and sender-id hash are stored only when this save succeeds, so they
                    // describe the last registration whose save went through.
                    MLInstallationManager.saveInBackground(installation, new SaveCallback() {
                        @Override
                        public void done(MLException e) {
                            if (e == null) {
                                String appVersion = ManifestInfo.getAppVersion(DalvoMex.getApplicationContext());
                                PreferencesUtils.putString(DalvoMex.getApplicationContext(), DalvoMex.getPreferencesName(), GCM_APP_VERSION, appVersion);
                                // The hash, not the raw id, is stored, matching the comparison in
                                // getRegistrationId.
                                PreferencesUtils.putString(DalvoMex.getApplicationContext(), DalvoMex.getPreferencesName(), GCM_SENDER_ID, Md5.encode(senderId));
                            }
                        }
                    });
                } catch (Exception ex) {
                    // Any failure, including a missing sender id or a register error, lands here;
                    // the current installation is then saved as it stands.
                    msg = "Error :" + ex.getMessage();
                    MLInstallation currentInstallation = MLInstallation.getCurrentInstallation();
                    MLInstallationManager.saveInBackground(currentInstallation);
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                MLLog.i(TAG, "Receive gcm register msg: " + msg);
            }
        }.execute(null, null, null);
    }

}
