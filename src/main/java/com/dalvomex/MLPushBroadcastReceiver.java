/*
 * Receives the push broadcasts. A RECEIVE action builds a notification from the intent's "title",
 * "alert" and "uri" extras, shows it through MLNotificationManager and reports a tracking event.
 * An OPEN action, fired when a shown notification is tapped, reports a tracking event and starts
 * the activity resolved from the same extras. The notification's content and delete intents
 * re-broadcast the original extras under the OPEN and DELETE actions, so the open path sees the
 * data the receive path got. Subclasses can override the icon, target activity, uri, notification
 * and launch hooks, and MLPushService uses the static wake lock helpers.
 */
package com.dalvomex;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;

import com.dalvomex.internal.marketing.Campaign;
import com.dalvomex.internal.marketing.MarketingMessage;
import com.dalvomex.utils.MLNotificationManager;
import com.dalvomex.utils.ManifestInfo;

import java.util.Locale;
import java.util.Random;

/**
 * 提供对系统消息推送所需要的广播进行拦截接收的功能
 */

public class MLPushBroadcastReceiver extends BroadcastReceiver {
    public static final String PUSH_INTENT_RECEIVE = "com.dalvomex.push.intent.RECEIVE";
    public static final String PUSH_INTENT_OPEN = "com.dalvomex.push.intent.OPEN";
    public static final String PUSH_INTENT_DELETE = "com.dalvomex.push.intent.DELETE";
    public static final String PUSH_INTENT_HEARTBEAT = "com.dalvomex.push.intent.HEARTBEAT";
    static final String EXTRA_LOCK = "wakelock";

    private static final String LOCK_TAG = "com.dalvomex";
    /**
     * Passed to acquire as a timeout, so every hold lapses after 20 seconds even if nothing
     * releases it.
     */
    private static final int WAKE_LOCK_TIMEOUT_MS = 20 * 1000;
    private static final String TAG = "ML[MLPushBroadcastReceiver]";
    /**
     * Manifest meta-data key whose integer value is used as the small notification icon resource.
     */
    private static final String NOTIFICATION_ICON = "com.dalvomex.push.notification_icon";

    /**
     * Supplies request codes for the PendingIntents so separate notifications get separate codes,
     * and FLAG_UPDATE_CURRENT does not overwrite the extras held by an earlier notification's
     * intent.
     */
    private Random random = new Random();

    /**
     * One lock instance shared by all callers; both the acquire and release methods are
     * synchronized on the class.
     */
    private static PowerManager.WakeLock wakeLock;
    private static SparseArray<PowerManager.WakeLock> wakeLockSparseArray;

    /**
     * Returns without doing anything when the app lacks the WAKE_LOCK permission. Otherwise it
     * lazily creates a reference-counted partial wake lock, and each call adds one timed hold.
     */
    public static synchronized void tryToAcquireLock(Context context) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_DENIED) {
            return;
        }
        if(wakeLock == null) {
            PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_TAG);
            wakeLock.setReferenceCounted(true);
        }
        wakeLock.acquire(WAKE_LOCK_TIMEOUT_MS);
    }

    /**
     * Releases one hold only when the lock is held, then drops the shared instance so the next
     * acquire builds a new one; exceptions from release are swallowed.
     */
    public static synchronized void tryToReleaseLock() {
        if(wakeLock == null) return;
        try {
            if (wakeLock.isHeld()) {
                wakeLock.release();
                wakeLock = null;
            }
        } catch (Exception e) {
            //ignore
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        MLLog.i(TAG, "Receive broadcast message: " + (intent != null ? intent.getExtras() : null));
        if (intent == null)
            return;

        String action = intent.getAction();
        // Only RECEIVE and OPEN are handled here; DELETE, HEARTBEAT and any other action fall
        // through with no effect.
        if (PUSH_INTENT_RECEIVE.equals(action)) {
            Notification notification = getNotification(context, intent);
            // An overriding getNotification can return null, which suppresses both the display and
            // the tracking event.
            if (notification == null)
                return;
            MLNotificationManager.getInstance().showNotification(context,notification);
            // The action code is forwarded unchanged to MLMarketing through trackWithAction.
            trackWithAction(intent, 2);
        } else if (PUSH_INTENT_OPEN.equals(action)) {
            // Tracking runs before the launch, so it is recorded even when no target activity is
            // resolved.
            trackWithAction(intent, 0);
            startIntent(context, getIntent(context, intent));
        }
    }

    /**
     * 打开指定activity
     */
    protected void startIntent(Context context, Intent intent) {
        if (intent == null)
            return;

        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        // Starting an intent that no activity resolves would throw ActivityNotFoundException, so
        // the launch is skipped when the query returns no matches.
        if (!packageManager.queryIntentActivities(intent, 0).isEmpty()) {
            context.startActivity(intent);
        }
    }

    /**
     * 构造Notification对象
     */
    protected Notification getNotification(Context context, Intent intent) {
        String title = intent.getStringExtra("title");
        String alert = intent.getStringExtra("alert");
        int smallIconId = getSmallIconId(context);

        Notification.Builder notificationBuilder;
        NotificationCompat.Builder notificationCompatBuilder;

        // A missing or empty title falls back to the application name from the manifest.
        if(TextUtils.isEmpty(title))
            title = ManifestInfo.getAppName(context);

        // For example, title "Shop" and alert "Sale" give the ticker "Shop: Sale"; a missing alert
        // is formatted as "Shop: null".
        String ticker = String.format(Locale.getDefault(), "%s: %s", title, alert);

        // Android O and above require a notification channel, so this branch creates one before
        // building.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id is the package name with "07" appended, e.g. com.example.app becomes
            // com.example.app07, which keeps it apart from the channel MLPushService registers
            // under the bare package name.
            String channelId = context.getPackageName()+"07";
            String description = getAppName(context);
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(channelId, description, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            // Registering an id that already exists does not create a second channel, so this can
            // run for every notification.
            notificationManager.createNotificationChannel(notificationChannel);

            notificationBuilder = new Notification.Builder(context)
                    .setSmallIcon(smallIconId)
                    .setChannelId(channelId)
                    .setContentTitle(title)
                    .setContentText(alert)
                    .setTicker(ticker)
                    .setStyle(new Notification.BigTextStyle().bigText(alert))
                    .setDefaults(Notification.DEFAULT_ALL);
            notificationBuilder.setContentIntent(getPendingIntent(context, intent));
            notificationBuilder.setDeleteIntent(getDeleteIntent(context, intent));
            // The default getLargeIcon returns null, so no large icon is set unless a subclass
            // overrides it.
            if (getLargeIcon(context) != null) {
                notificationBuilder.setLargeIcon(getLargeIcon(context));
            }
            notificationBuilder.setAutoCancel(false);
            notificationBuilder.getNotification().flags |= Notification.FLAG_AUTO_CANCEL;
            return notificationBuilder.build();

        } else {
            // Below O the compat builder is used without a channel id.
            notificationCompatBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(smallIconId)
                    .setContentTitle(title)
                    .setContentText(alert)
                    .setTicker(ticker)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(alert))
                    .setDefaults(Notification.DEFAULT_ALL);

            notificationCompatBuilder.setContentIntent(getPendingIntent(context, intent));
            notificationCompatBuilder.setDeleteIntent(getDeleteIntent(context, intent));

            if (getLargeIcon(context) != null) {
                notificationCompatBuilder.setLargeIcon(getLargeIcon(context));
            }
            notificationCompatBuilder.setAutoCancel(true);
            notificationCompatBuilder.getNotification().flags |= Notification.FLAG_AUTO_CANCEL;
            return notificationCompatBuilder.build();
        }

    }

    /**
     * Loads the app's label from the package manager. Any failure is printed and an empty string
     * is returned, which then becomes the channel's display name.
     */
    public  String getAppName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.applicationInfo.loadLabel(packageManager).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Wraps the original extras in an OPEN broadcast aimed explicitly at the receiver class named
     * in DalvoMex.pushBroadCastName, so a tap comes back into the OPEN branch of onReceive.
     */
    private PendingIntent getPendingIntent(Context context, Intent intent){
        int requestCode = random.nextInt(Integer.MAX_VALUE);
        final Intent pushIntent = new Intent(PUSH_INTENT_OPEN);
        pushIntent.setComponent(new ComponentName(DalvoMex.getApplicationContext().getPackageName(), DalvoMex.pushBroadCastName));
        pushIntent.putExtras(intent.getExtras());
        return PendingIntent.getBroadcast(context, requestCode, pushIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Builds a DELETE broadcast carrying the same extras, fired when the user dismisses the
     * notification.
     */
    private PendingIntent getDeleteIntent(Context context, Intent intent){
        int requestCode = random.nextInt(Integer.MAX_VALUE);
        final Intent pushIntent = new Intent(PUSH_INTENT_DELETE);
        pushIntent.putExtras(intent.getExtras());
        return PendingIntent.getBroadcast(context, requestCode, pushIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * 获取点击通知栏时将要打开的Intent实例
     */
    private Intent getIntent(Context context, Intent intent) {

        // A non-empty "uri" extra takes priority and yields an ACTION_VIEW intent; otherwise a
        // subclass-supplied activity class is used. With neither, null is returned and startIntent
        // does nothing.
        Uri uri = getUri(intent);
        Intent resultIntent = null;
        if (uri != null) {
            resultIntent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK is needed because the activity is started from a receiver context rather
            // than from an activity.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else if (getActivity(intent) != null) {
            resultIntent = new Intent(context, getActivity(intent));
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (resultIntent != null) {
            //If notification contains extra data, pass those to the new intent.
            if (intent.getExtras() != null) {
                // Forwards every push extra so the opened screen can read the payload.
                resultIntent.putExtras(intent.getExtras());
            }
            return resultIntent;
        } else {
            return null;
        }
    }


    /**
     * 获取uri
     */
    protected Uri getUri(Intent intent){
        // A missing or empty "uri" gives null, which makes getIntent fall back to getActivity.
        String uriString = intent.getStringExtra("uri");
        if (TextUtils.isEmpty(uriString))
        	return null;
        
        return Uri.parse(uriString);
    }

    /**
     * 获取app图标的id，此图标出现在Notifying bar上<br>
     * 子类可以重载此方法，提供其他图标id
     */
    protected int getSmallIconId(Context context) {
        // -1 means the manifest meta-data names no icon, and then the application's own icon is
        // used.
        int smallIconId = parseNotificationIconIdInXml(context);
        if (smallIconId != -1) {
            return smallIconId;
        }
        return ManifestInfo.getApplicationIcon(context);
    }

    /**
     * 解析AndroidManifest.xml，填入Notification Icon信息
     */
    private int parseNotificationIconIdInXml(Context context) {
        PackageManager pm = context.getPackageManager();

        PackageInfo packageInfo = null;
        try {
            // GET_META_DATA is what makes applicationInfo.metaData available for the lookup below.
            packageInfo = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA | PackageManager.GET_CONFIGURATIONS);
        } catch (PackageManager.NameNotFoundException e) {
            MLLog.e(TAG, "Unable to get the package info.");
        }

        // A failed package lookup or absent meta-data leaves the value at -1.
        int iconId = -1;
        if (packageInfo != null && packageInfo.applicationInfo != null && packageInfo.applicationInfo.metaData != null) {
            iconId = packageInfo.applicationInfo.metaData.getInt(NOTIFICATION_ICON, -1);
        }

        return iconId;
    }

    /**
     * 获取指定Activity
     */
    protected Class<? extends Activity> getActivity(Intent intent){
        // The default returns null, so without a "uri" extra or an override no activity opens.
        return null;
    }

    protected Bitmap getLargeIcon(Context context){
        return null;
    }

    /**
     * Both the "campaignId" and "creative" extras are required; a push lacking either is not
     * tracked.
     */
    private void trackWithAction(Intent intent, int action) {
        if (intent == null || intent.getExtras() == null)
            return;
        String campaignId = intent.getStringExtra("campaignId");
        String targetCreativeId = intent.getStringExtra("creative");
        if (campaignId == null || targetCreativeId == null)
            return;
        // The message carries only a campaign built from the push's campaign id and creative id.
        MarketingMessage message = new MarketingMessage();
        Campaign campaign = new Campaign();
        campaign.setObjectId(campaignId);
        campaign.setType("1");
        campaign.setTargetCreativeId(targetCreativeId);
        message.setFromCampaign(campaign);
        MLMarketing.trackEventWithAction(message, action);
    }
}
