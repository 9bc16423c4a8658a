/*
 * Keeps a push connection open for the app and turns incoming messages into explicit broadcasts.
 * The constructor builds a PushClient for the gopush endpoint with this object as its listener.
 * onCreate loads the last saved message id and starts a thread whose run() calls pushClient.start.
 * Messages arrive through the PushListener callbacks and go out through sendMessage, and their ids
 * are persisted under a static lock so a restart resumes after them.
 */
package com.dalvomex;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.dalvomex.exception.MLException;
import com.dalvomex.internal.push.PushListener;
import com.dalvomex.internal.push.PushMessage;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.ManifestInfo;
import com.dalvomex.utils.Md5;
import com.dalvomex.utils.PreferencesUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class LPNSPushJob extends PushAdapter implements PushListener, Runnable {
    public static final String TAG = "ML[LPNSPushJob]";

    private PushClient pushClient;

    static final String PREFS_PRE_PRIVATE_MSG_ID = "preMaxPrivateMsgId";

    private static final Object lock = new Object();

    private long messageId;


    public static final int ALIVE_SECOND = 1800; // sec

    /**
     * Defaults to five minutes, 5 * 60 * 1000 = 300000 ms. Because it is static, a positive
     * manifest value read by any constructor replaces it for all instances.
     */
    static long HEARTBEAT_MILLI = 5 * 60 * 1000;


    LPNSPushJob(Context context) {
        super(context);
        // The device id comes from Md5.encode over the application id followed by the installation
        // id, so it stays the same as long as both ids do.
        String deviceId = Md5.encode(DalvoMex.getApplicationId() + MLInstallation.getCurrentInstallationId());

        long hb = ManifestInfo.getPushHeartBeat(context);

        if (hb > 0) HEARTBEAT_MILLI = hb;

        String url = String.format("%s/%s", DalvoMex.restApiUrl, "gopush");

        pushClient = new PushClient(url, deviceId, ALIVE_SECOND, this);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system may restart the service with a null intent, which is
        // treated here as having no action.
        String action = intent == null ? null : intent.getAction();
        if ("restartService".equals(action) || "com.dalvomex.push.intent.RECONNECT".equals(action)) {
            // Both reconnect actions reuse onCreate, which rereads the saved id and starts another
            // thread running pushClient.start.
            onCreate();
        } else if ("com.dalvomex.push.intent.HEARTBEAT".equals(action)) {
            sendHeartBeatPacket();
        }
        return Service.START_STICKY;
    }


    public void sendHeartBeatPacket() {
        if (pushClient != null) pushClient.sendHeartBeatPacket(context);
    }

    @Override
    public void onCreate() {
        messageId = getPreMsgId();

        new Thread(this).start();
    }

    @Override
    public void onDestroy() {
        MLLog.d(TAG, "onDestroy()");
        pushClient.close();
        super.onDestroy();
    }

    @Override
    public void onOpen() {
        MLLog.d(TAG, "Socket is opened.");
    }

    @Override
    public void onClose() {
        MLLog.d(TAG, "Push Service is closed.");
    }

    @Override
    public void onReceiveOnlineMessage(PushMessage message) {
        MLLog.d(TAG, "Receive online message." + message + "-" + Thread.currentThread().getName());
        // The id is saved before broadcasting, and savePreMsgId ignores it unless it is greater
        // than the last saved id.
        savePreMsgId(message.getMessageId());

        sendMessage(message);
    }

    @Override
    public void onReceiveOfflineMessages(List<PushMessage> messages, long lastMsgId) {

        // Holds the id of the last message broadcast, in list order. For example, with lastMsgId
        // 10 and ids 9, 11, 12, the 9 is skipped, 11 and 12 are broadcast and 12 is saved; zero
        // means no message passed the filter.
        long lastHandledId = 0;
        for (PushMessage message : messages) {
            // 忽略服务器的ID
            if (message.getMessageId() <= lastMsgId) continue;

            MLLog.d(TAG, "Receive offline message." + message + "-" + Thread.currentThread().getName());
            lastHandledId = message.getMessageId();
            sendMessage(message);
        }

        if (0 != lastHandledId) savePreMsgId(lastHandledId);
    }

    @Override
    public void onError(MLException e) {
        MLLog.e(TAG, "Receive error: " + e.getCode() + " : " + e.getMessage());
        e.printStackTrace();
    }

    @Override
    public void onReceiveHeartbeatPackage() {
        MLLog.d(TAG, "Receive heartbeat package.");
    }

    @Override
    public void onReconnected() {
        MLLog.d(TAG, "Reconnect socket.");
    }

    @Override
    public void run() {
        // Rereads the preferences instead of using messageId, so the connection resumes from
        // whatever id was last persisted.
        pushClient.start(context, getPreMsgId());
    }

    public static long getPreMsgId() {
        synchronized (lock) {
            // The fetch and the node answer only ids above this one, so the next message is kept.
            return PreferencesUtils.getLong(DalvoMex.getApplicationContext(),
                    DalvoMex.getPreferencesName(), PREFS_PRE_PRIVATE_MSG_ID, 0);
        }
    }

    public void savePreMsgId(long msgId) {
        synchronized (lock) {
            // messageId follows each saved id, so the stored resume point never moves backwards.
            if (msgId <= messageId) return;
            PreferencesUtils.putLong(DalvoMex.getApplicationContext(),
                    DalvoMex.getPreferencesName(), PREFS_PRE_PRIVATE_MSG_ID, msgId);
            messageId = msgId;
        }
    }

    private void sendMessage(PushMessage message) {
        Intent intent = new Intent("com.dalvomex.push.intent.RECEIVE");

        JSONObject extras;
        try {
            // A body that is not a JSON object still produces a broadcast, only with empty extras.
            extras = new JSONObject(message.getMessage());
        } catch (JSONException e) {
            extras = new JSONObject();
            MLLog.e(TAG, "Unable to parse message as JSON.\n" + message.getMessage());
        }

        intent.putExtras(MLUtils.toBundle(extras));
        // The broadcast is explicit: it targets the class named by DalvoMex.pushBroadCastName
        // inside the app's own package.
        final ComponentName componentName = new ComponentName(DalvoMex.getApplicationContext().getPackageName(), DalvoMex.pushBroadCastName);
        intent.setComponent(componentName);

        this.context.sendBroadcast(intent);
    }
}
