/*
 * Picks the push transport from ManifestInfo.getPushType. "gcm" starts MLPushService when Play
 * Services are present and the manifest declares the GCM service, permissions and receiver. "lpns"
 * marks the current installation as LPNS, saves it in the background and starts MLPushService once
 * the save finishes. No type only saves the installation. A failed manifest check only logs the
 * matching ManifestInfo message and starts nothing.
 */
package com.dalvomex;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dalvomex.exception.MLException;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.ManifestInfo;

class PushRoute {

  private final static String TAG = "ML[PushRoute]";

  static void selectPushServer(final Context context) {
    String pushType = ManifestInfo.getPushType(context);
    if ("gcm".equals(pushType)) {
      // Without usable Play Services the installation is saved and no push service is started.
      if (checkPlayServices(context)) {
        if (checkGCMConfiguration(context)) {
          MLPushService.startService(context);
        } else {
          MLLog.w(TAG, ManifestInfo.getGcmManifestMessage());
        }
      } else {
        //Does not support GCM.
        registerInstallation();
      }
    } else if ("lpns".equals(pushType)) {
      if (checkLPNSConfiguration(context)) {
        MLInstallation installation = MLInstallation.getCurrentInstallation();
        installation.useLPNS();
        MLInstallationManager.saveInBackground(installation, new SaveCallback() {
          @Override
          public void done(MLException e) {
            // The service starts even when the save failed, since e is not checked.
            MLPushService.startService(context);
          }
        });
      } else {
        MLLog.w(TAG, ManifestInfo.getLpnsManifestMessage());
      }
    } else if (pushType != null) {
      // Any other non-null type throws; the comparison is case-sensitive, so "GCM" throws too.
      throw new IllegalArgumentException("Current sanctified push type (" + pushType + ") is not supported.");
    } else {
      registerInstallation();
    }
  }

  static void registerInstallation() {
    MLInstallation installation = MLInstallation.getCurrentInstallation();
    MLInstallationManager.saveInBackground(installation);
  }

  private static boolean checkPlayServices(Context context) {
    // A missing gms version in the manifest fails before Play Services is queried.
    if (!ManifestInfo.hasConfigGmsVersion(context))  {
      MLLog.i(TAG, "Play Services are not available.");
      return false;
    }
    try {
      int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
      if (resultCode != ConnectionResult.SUCCESS) {
        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
          MLLog.i(TAG,"Please download Google Play Services APK.");
        } else {
          MLLog.i(TAG, "This device is not supported.");
        }
        return false;
      }
    } catch (Exception e) {
      MLLog.i(TAG, "This device is not supported.");
      return false;
    }
    return true;
  }

  private static boolean checkGCMConfiguration(Context context) {
    if (!ManifestInfo.isServiceDeclared(context, MLPushService.class)) {
      return false;
    }
    // check permissions
    String packageName = context.getPackageName();
    // All six permissions are required. The last is app-specific: for package p.q it is
    // "p.q.permission.C2D_MESSAGE".
    String[] permissions = new String[]{
            "android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.WAKE_LOCK",
            "com.google.android.c2dm.permission.RECEIVE",
            "android.permission.GET_ACCOUNTS",
            packageName + ".permission.C2D_MESSAGE"
    };
    if (!ManifestInfo.hasPermissions(context, permissions)) {
      return false;
    }
    // check receiver
    return ManifestInfo.isReceiverDeclared(context, GcmBroadcastReceiver.class, null, new Intent[]{
            (new Intent("com.google.android.c2dm.intent.RECEIVE")).setPackage(packageName),
            (new Intent("com.google.android.c2dm.intent.REGISTRATION")).setPackage(packageName)
    });
  }


  private static boolean checkLPNSConfiguration(Context context) {
    if (!ManifestInfo.isServiceDeclared(context, MLPushService.class)) {
      return false;
    }

    // When MLUtils.isAndroidM() is true, MLJobPushService must be declared as well.
    if (MLUtils.isAndroidM()) {
      if (!ManifestInfo.isServiceDeclared(context, MLJobPushService.class)) {
        return false;
      }
    }

    // check permissions
    String packageName = context.getPackageName();
    String[] permissions = new String[]{
            "android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.WAKE_LOCK",
            "android.permission.RECEIVE_BOOT_COMPLETED"
    };
    if (!ManifestInfo.hasPermissions(context, permissions)) {
      return false;
    }

    //check receiver
    boolean hasBootReceiver = ManifestInfo.isReceiverDeclared(context, MLBootReceiver.class, null,
            new Intent[]{
                    new Intent(android.content.Intent.ACTION_BOOT_COMPLETED).setPackage(packageName),
                    new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setPackage(packageName)
            });
    boolean hasHeartbeatReceiver = ManifestInfo.isReceiverDeclared(context, MLHeartBeatReceiver.class, null,
            new Intent[]{
                    new Intent("com.dalvomex.push.intent.HEARTBEAT").setPackage(packageName),
                    new Intent("com.dalvomex.push.intent.RECONNECT").setPackage(packageName)
            });
    // Both receivers must be declared: one for boot and connectivity changes, and one for the
    // package's HEARTBEAT and RECONNECT intents.
    return hasBootReceiver && hasHeartbeatReceiver;
  }
}
