/*
 * Broadcast receiver that sends ACTION_RESTART to MLPushService when the device finishes booting,
 * or when a connectivity change leaves a connected active network. It returns early on a null
 * intent or when the SDK has no application context, and other actions are only logged.
 */
package com.dalvomex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Restarts push after the device boots and whenever the network comes back.
 */
public class MLBootReceiver extends BroadcastReceiver {

    public static final String TAG = "ML[MLBootReceiver]";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        MLLog.d(TAG, "Receive action " + action);

        // Push can only be restarted once the SDK has been initialized in this process.
        if (DalvoMex.getApplicationContext() == null) {
            return;
        }

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || (ConnectivityManager.CONNECTIVITY_ACTION.equals(action) && isConnected(context))) {
            Intent restartIntent = new Intent();
            restartIntent.setAction(MLPushService.ACTION_RESTART);
            MLPushService.startService(context, restartIntent);
        }
    }

    /**
     * Returns false when there is no ConnectivityManager or no active network, so a connectivity
     * broadcast reporting a lost connection does not restart push.
     */
    private static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
