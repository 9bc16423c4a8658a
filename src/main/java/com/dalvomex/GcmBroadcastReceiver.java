package com.dalvomex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Receives GCM broadcasts and re-broadcasts data messages under the push receive action.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "ML[GcmBroadcastReceiver]";

    @Override
    public void onReceive(Context context, Intent intent) {
        MLLog.d(TAG, "Receive broadcast message: " + intent.toString());

        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // getExtras returns null for an intent with no extras.
        if (extras != null && !extras.isEmpty()) {
            // Only regular data messages are forwarded; other message types are dropped.
            if (GoogleCloudMessaging.MESSAGE_TYPE_GCM.equals(messageType)) {
                // Forward the GCM message to the push receiver
                Intent revIntent = new Intent("com.dalvomex.push.intent.RECEIVE");
                revIntent.putExtras(intent.getExtras());
                context.sendBroadcast(revIntent);
            }
        }
    }
}
