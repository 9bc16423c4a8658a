/*
 * Schedules and cancels two repeating wake-up alarms, a heartbeat and a reconnect, that broadcast
 * back to this receiver, which forwards each firing to MLPushService. When MLUtils.isAndroidM() is
 * true, every public method hands the work to MLJobPushService instead, and onReceive drops the
 * broadcast. Each alarm is identified by its action, an explicit component naming this class, and
 * its own request code. The schedule and cancel methods must build exactly the same Intent so that
 * PendingIntent matching finds the alarm set earlier.
 */
package com.dalvomex;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.dalvomex.utils.MLUtils;

public class MLHeartBeatReceiver extends BroadcastReceiver {

    public static final String TAG = "ML[MLHeartBeatReceiver]";

    public static final String PUSH_INTENT_RECONNECT = "com.dalvomex.push.intent.RECONNECT";

    /**
     * Request codes keep the heartbeat and reconnect PendingIntents apart; changing one leaves
     * alarms registered under the old code out of reach of the cancel methods.
     */
    public static final int HEARTBEAT_REQUEST_CODE = 1000;
    public static final int RECONNECT_REQUEST_CODE = 1100;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null) {
            return;
        }
        MLLog.d(TAG, "Receive action " + intent.getAction());

        // don't handle for M+
        if (MLUtils.isAndroidM()) {
            // On these versions the broadcast is only logged above, and neither action reaches
            // MLPushService.
            return;
        }

        if ("com.dalvomex.push.intent.HEARTBEAT".equals(intent.getAction()) || PUSH_INTENT_RECONNECT.equals(intent.getAction())) {
            // The received intent, action included, is passed on unchanged.
            MLPushService.startService(context, intent);
        }
    }


    public static void restartHeartbeat(Context context) {

        if (MLUtils.isAndroidM()) {
            MLJobPushService.startHeartBeat(context);
            return;
        }

        Intent intent = new Intent("com.dalvomex.push.intent.HEARTBEAT");
        intent.setComponent(new ComponentName(DalvoMex.getApplicationContext().getPackageName(),
                MLHeartBeatReceiver.class.getName()));

        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so the alarm is only
        // scheduled when none is registered yet; repeat calls do not reset its timer.
        boolean alarmExists = (PendingIntent.getBroadcast(context, HEARTBEAT_REQUEST_CODE, intent, PendingIntent.FLAG_NO_CREATE) != null);

        if (!alarmExists) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, HEARTBEAT_REQUEST_CODE, intent, 0);
            // The first firing comes one period after now, then every LPNSPushJob.HEARTBEAT_MILLI
            // on the elapsed-realtime clock, waking the device; e.g. a 60000 ms period set at
            // elapsed 10000 fires at 70000, 130000 and so on.
            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + LPNSPushJob.HEARTBEAT_MILLI,
                    LPNSPushJob.HEARTBEAT_MILLI, pendingIntent);
        }
    }

    public static void cancelHeartbeat(Context context) {

        if (MLUtils.isAndroidM()) {
            MLJobPushService.stopHeartBeat(context);
            return;
        }

        Intent intent = new Intent("com.dalvomex.push.intent.HEARTBEAT");
        intent.setComponent(new ComponentName(DalvoMex.getApplicationContext().getPackageName(),
                MLHeartBeatReceiver.class.getName()));
        // Cancels only when a matching PendingIntent exists; the Intent must equal the one built
        // in restartHeartbeat for AlarmManager.cancel to remove that alarm.
        boolean alarmExists = (PendingIntent.getBroadcast(context, HEARTBEAT_REQUEST_CODE, intent, PendingIntent.FLAG_NO_CREATE) != null);

        if (alarmExists) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, HEARTBEAT_REQUEST_CODE, intent, 0);
            am.cancel(pendingIntent);
        }
    }

    /**
     * Sets a repeating reconnect alarm with the same period as the heartbeat, under its own action
     * and request code, so it can be cancelled without touching the heartbeat.
     */
    public static void requestCommet(Context context){

        if (MLUtils.isAndroidM()) {
            MLJobPushService.startReconnect(context);
            return;
        }

        Intent intent = new Intent(PUSH_INTENT_RECONNECT);
        intent.setComponent(new ComponentName(DalvoMex.getApplicationContext().getPackageName(),
                MLHeartBeatReceiver.class.getName()));

        boolean alarmExists = (PendingIntent.getBroadcast(context, RECONNECT_REQUEST_CODE, intent, PendingIntent.FLAG_NO_CREATE) != null);

        if (!alarmExists) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, RECONNECT_REQUEST_CODE, intent, 0);
            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + LPNSPushJob.HEARTBEAT_MILLI,
                    LPNSPushJob.HEARTBEAT_MILLI, pendingIntent);
        }
    }

    public static void cancelRequestCommet(Context context) {

        if (MLUtils.isAndroidM()) {
            MLJobPushService.stopReconnect(context);
            return;
        }

        Intent intent = new Intent(PUSH_INTENT_RECONNECT);
        intent.setComponent(new ComponentName(DalvoMex.getApplicationContext().getPackageName(),
                MLHeartBeatReceiver.class.getName()));
        boolean alarmExists = (PendingIntent.getBroadcast(context, RECONNECT_REQUEST_CODE, intent, PendingIntent.FLAG_NO_CREATE) != null);

        // As in cancelHeartbeat, nothing is done if no reconnect PendingIntent is registered.
        if (alarmExists) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, RECONNECT_REQUEST_CODE, intent, 0);
            am.cancel(pendingIntent);
        }
    }
}
