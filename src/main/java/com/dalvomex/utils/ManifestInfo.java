/*
 * Answers setup questions about the host app from PackageManager. The meta-data getters all go
 * through getApplicationMetaData, re-read the bundle on each call, and turn a missing bundle or
 * key into null, -1 or false instead of throwing. The component and permission checks each reduce
 * one manifest question to a boolean, while the two message methods return fixed text describing
 * the GCM and LPNS setups.
 */
package com.dalvomex.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.dalvomex.MLLog;

import java.util.Arrays;
import java.util.List;

/**
 * Reads the host app's manifest: meta-data, version, declared components and permissions.
 */
public final class ManifestInfo {

    private static final String TAG = "ML[ManifestInfo]";

    /**
     * Keys of meta-data entries under the application element; for the GMS key only its presence
     * is checked.
     */
    private static final String KEY_CHANNEL = "ml_channel";
    private static final String KEY_PUSH = "ml_push";
    private static final String KEY_PUSH_HEARTBEAT = "ml_push_heartbeat";
    private static final String KEY_GMS_VERSION = "com.google.android.gms.version";

    private ManifestInfo() {
    }

    /**
     * The application's meta-data bundle, or null when it cannot be read.
     */
    public static Bundle getApplicationMetaData(Context context) {
        try {
            // Without GET_META_DATA the returned ApplicationInfo carries no metaData bundle.
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // This is also null when the manifest declares no meta-data, so callers must check for
            // null in either case.
            return info.metaData;
        } catch (Exception e) {
            // Any exception, not just NameNotFoundException, is logged and turned into null.
            MLLog.e(TAG, "Unable to read the application meta-data.", e);
            return null;
        }
    }

    /**
     * The versionName, or "" when there is none.
     */
    public static String getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info.versionName != null) {
                return info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            MLLog.e(TAG, "Unable to read the app version.", e);
        }
        return "";
    }

    public static String getAppName(Context context) {
        PackageManager pm = context.getPackageManager();
        // valueOf turns the CharSequence label, which may carry styling, into a plain String.
        return String.valueOf(pm.getApplicationLabel(context.getApplicationInfo()));
    }

    /**
     * The application icon's resource id.
     */
    public static int getApplicationIcon(Context context) {
        // ApplicationInfo.icon is 0 when no icon is declared.
        return context.getApplicationInfo().icon;
    }

    public static String getChannel(Context context) {
        return getMetaDataString(context, KEY_CHANNEL);
    }

    /**
     * "gcm", "lpns", or null when meta-data ml_push is absent.
     */
    public static String getPushType(Context context) {
        return getMetaDataString(context, KEY_PUSH);
    }

    /**
     * The heartbeat period in ms from meta-data ml_push_heartbeat; -1 when absent.
     */
    public static long getPushHeartBeat(Context context) {
        Bundle metaData = getApplicationMetaData(context);
        // Numeric meta-data is stored as Integer or Float, so Number covers both:
        // android:value="30000" gives 30000 and 1.5 gives 1, while a non-numeric string gives -1.
        Object value = metaData == null ? null : metaData.get(KEY_PUSH_HEARTBEAT);
        return value instanceof Number ? ((Number) value).longValue() : -1;
    }

    public static boolean hasConfigGmsVersion(Context context) {
        Bundle metaData = getApplicationMetaData(context);
        return metaData != null && metaData.containsKey(KEY_GMS_VERSION);
    }

    public static boolean isServiceDeclared(Context context, Class<?> serviceClass) {
        try {
            // getServiceInfo throws NameNotFoundException when this app's manifest has no such
            // service, which is what the false result rests on.
            context.getPackageManager().getServiceInfo(new ComponentName(context, serviceClass), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when every intent resolves to the receiver class, and, if permission is not null, the
     * receiver is protected by that permission.
     */
    public static boolean isReceiverDeclared(Context context, Class<?> receiverClass, String permission,
                                             Intent[] intents) {
        PackageManager pm = context.getPackageManager();
        // An empty intents array leaves the loop unentered and counts as declared.
        for (Intent intent : intents) {
            boolean found = false;
            // Receivers of every installed app matching the intent come back; only one with the
            // given class name counts.
            List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, 0);
            for (ResolveInfo info : receivers) {
                if (info.activityInfo != null && receiverClass.getName().equals(info.activityInfo.name)
                        && (permission == null || permission.equals(info.activityInfo.permission))) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the manifest requests every one of the permissions.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions == null) {
                // With no uses-permission entries, only an empty request passes.
                return permissions.length == 0;
            }
            List<String> requested = Arrays.asList(info.requestedPermissions);
            for (String permission : permissions) {
                if (!requested.contains(permission)) {
                    // Only the first missing permission is logged, since the method returns at
                    // once.
                    MLLog.w(TAG, "Permission " + permission + " is not declared in AndroidManifest.xml.");
                    return false;
                }
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getGcmManifestMessage() {
        // Fixed text, not derived from the checks in this class, so it is the same whichever entry
        // is missing.
        return "GCM push needs in AndroidManifest.xml: meta-data com.google.android.gms.version; the service"
                + " com.dalvomex.MLPushService; the permissions INTERNET, ACCESS_NETWORK_STATE, WAKE_LOCK,"
                + " GET_ACCOUNTS, com.google.android.c2dm.permission.RECEIVE and <package>.permission.C2D_MESSAGE;"
                + " and the receiver com.dalvomex.GcmBroadcastReceiver for com.google.android.c2dm.intent.RECEIVE"
                + " and com.google.android.c2dm.intent.REGISTRATION.";
    }

    public static String getLpnsManifestMessage() {
        return "LPNS push needs in AndroidManifest.xml: the services com.dalvomex.MLPushService and (Android 6.0+)"
                + " com.dalvomex.MLJobPushService; the permissions INTERNET, ACCESS_NETWORK_STATE, WAKE_LOCK and"
                + " RECEIVE_BOOT_COMPLETED; the receiver com.dalvomex.MLBootReceiver for"
                + " android.intent.action.BOOT_COMPLETED and android.net.conn.CONNECTIVITY_CHANGE; and the receiver"
                + " com.dalvomex.MLHeartBeatReceiver for com.dalvomex.push.intent.HEARTBEAT and"
                + " com.dalvomex.push.intent.RECONNECT.";
    }

    private static String getMetaDataString(Context context, String key) {
        Bundle metaData = getApplicationMetaData(context);
        Object value = metaData == null ? null : metaData.get(key);
        // toString returns any value as text, e.g. android:value="1", stored as Integer 1, comes
        // back as "1".
        return value == null ? null : value.toString();
    }
}
