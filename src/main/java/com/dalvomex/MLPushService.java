/*
 * Runs the push connection as an Android service and offers static start and stop helpers. On
 * create it picks a PushAdapter from the manifest push type ("gcm" or "lpns") and forwards
 * onCreate, onStartCommand and onDestroy to it. On Android O and above it registers a connectivity
 * receiver for "lpns" and turns itself into a foreground service with a quiet channel
 * notification. startService does nothing unless push is enabled in DalvoMex.sOptions; on M and
 * above it schedules MLJobPushService through JobScheduler instead of starting this service.
 * DalvoMex.isDalvomexPushOpen is true from onCreate until onDestroy.
 */
package com.dalvomex;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;

import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.ManifestInfo;

/**
 * Push Service implementation.
 *
 * @see Service
 */
public class MLPushService extends Service {
    public static final String TAG = "ML[MLPushService]";

    public static final String ACTION_START = "startService";
    public static final String ACTION_RESTART = "restartService";

    private PushAdapter pushAdapter;
    private MLBootReceiver bootReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        MLLog.d(TAG, "PushService is created.");

        DalvoMex.isDalvomexPushOpen = true;

        String pushType = ManifestInfo.getPushType(this);
        if("gcm".equals(pushType)) {
            pushAdapter = new GCMPushJob(this);
        } else if("lpns".equals(pushType)) {
            pushAdapter = new LPNSPushJob(this);
            // Only the lpns adapter gets the connectivity receiver, registered at runtime because
            // newer Android versions no longer deliver this broadcast to manifest-declared
            // receivers.
            registerNetworkConnectBroadCast();
        }
        pushAdapter.onCreate();
        if (MLUtils.isAndroidO()){
            // A service launched with startForegroundService must call startForeground soon after
            // starting, which createNotificationChannel does.
            createNotificationChannel();
        }
    }
    
    private void registerNetworkConnectBroadCast(){
        if (MLUtils.isAndroidO()){
            bootReceiver = new MLBootReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(bootReceiver, intentFilter);
        }
    }
    
    private void unRegisterNetworkConnectBroadCast(){
        if(MLUtils.isAndroidO()){
            // The receiver is non-null only when the lpns path registered it, so other push types
            // skip unregistering.
            if(bootReceiver != null){
                unregisterReceiver(bootReceiver);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        MLLog.d(TAG, "onDestroy()");
        pushAdapter.onDestroy();
        // Releases the wake lock that startServiceByNormal acquired before starting the service.
        MLPushBroadcastReceiver.tryToReleaseLock();
        if(MLUtils.isAndroidO()){
            stopForeground(true);
        }
        
        unRegisterNetworkConnectBroadCast();

        DalvoMex.isDalvomexPushOpen = false;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        String packageName = this.getPackageName();
        String appName = getAppName();
        String description = appName+"正在运行中...";
        // The channel id is the bare package name, unlike the receiver's "07" channel; lights and
        // vibration are off for this ongoing status notice.
        NotificationChannel notificationChannel = new NotificationChannel(packageName,appName,NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setDescription(description);
        notificationChannel.enableLights(false);
        notificationChannel.enableVibration(false);
        notificationManager.createNotificationChannel(notificationChannel);

        Notification notification = new Notification.Builder(this)
                .setContentTitle(appName)
                .setContentText(description)
                .setChannelId(packageName)
                .build();
        // Notification id 1 is posted as the foreground notification for as long as the service
        // runs.
        startForeground(1,notification);
    }

    public  String getAppName() {
        try {
            PackageManager packageManager = this
                    .getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    this.getPackageName(), 0);
            return packageInfo.applicationInfo.loadLabel(packageManager).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MLLog.d(TAG, "PushService is started.");
        // The restart policy returned to the system is whatever the chosen adapter decides.
        return pushAdapter.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, never bind to it.
        return null;
    }

    /**
     * 开启service
     */
    public static void startService(Context context){
        Intent intent = new Intent();
        intent.setAction(ACTION_START);
        startService(context,intent);
    }


    public static void startService(Context context,Intent intent) {
        // Push disabled in the options makes both start paths no-ops.
        if (!DalvoMex.sOptions.enableDalvomexPush) {
            return;
        }

        if (MLUtils.isAndroidM()) {
            // The job path does not pass on the intent's action or extras. It schedules under the
            // fixed JOB_ID, so a repeat call replaces any pending job with that id.
            startServiceByJob(context,intent);
        } else {
            startServiceByNormal(context,intent);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static void startServiceByJob(Context context,Intent intent) {
        MLLog.d(TAG, "PushService is startServiceByJob.");
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        JobInfo.Builder builder = new JobInfo.Builder(MLJobPushService.JOB_ID,new ComponentName(context,MLJobPushService.class));
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setRequiresCharging(false);
        // The override deadline lets the job run by that time even if the network constraint is
        // not met.
        builder.setOverrideDeadline(MLJobPushService.JOB_OVERDIDE_DEADLINE);
        jobScheduler.schedule(builder.build());
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static void startServiceByNormal(Context context,Intent intent) {
        MLLog.d(TAG, "PushService is startServiceByNormal.");
        // Holds the wake lock so the device stays awake until the service starts; onDestroy
        // releases it.
        MLPushBroadcastReceiver.tryToAcquireLock(context);
        Intent serviceIntent = new Intent(context,MLPushService.class);
        serviceIntent.setAction(intent.getAction());
        // Copies the caller's extras onto the explicit service intent along with its action.
        serviceIntent.putExtras(intent);
        if (MLUtils.isAndroidO()){
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    /**
     * 关闭service
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void stopService(Context context) {
        // Mirrors startService: on M and above the scheduled job is cancelled, and below it the
        // service is stopped directly.
        if (MLUtils.isAndroidM()) {
            MLLog.d(TAG, "PushService is stopServiceByJob.");
            JobScheduler jobScheduler =  context.getSystemService(JobScheduler.class);
            jobScheduler.cancel(MLJobPushService.JOB_ID);
        } else {
            context.stopService(new Intent(context, MLPushService.class));
        }
    }
}
