// Stand-in for Google's GoogleCloudMessaging: play-services-gcm is not served, so this holds only
// the members the SDK calls (GCMPushJob, GcmBroadcastReceiver), without talking to Google.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_GCM = "gcm";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * Answers a registration id made from the sender ids and the package name.
     */
    public String register(String... senderIds) {
        // Built locally here; Google's version asks its servers and can throw IOException.
        return TextUtils.join(",", senderIds) + ":" + context.getPackageName();
    }

    /**
     * The "message_type" extra of a received intent; a plain data message carries none.
     */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_GCM : type;
    }
}
