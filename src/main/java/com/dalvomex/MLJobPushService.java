/*
 * Runs as a scheduled JobService that keeps a push connection alive through LPNSPushJob: each job
 * start opens the connection, and heartbeat and reconnect timers are driven by in-app broadcasts.
 * Callers use the static start and stop helpers, which send package-restricted broadcasts that the
 * receiver registered in onCreate turns into posts or removals on two Handlers. The heartbeat
 * runnable re-posts itself after each packet, so one start gives a repeating chain until a stop
 * action or onDestroy, while the reconnect runnable fires once per start. onCreate must run before
 * any broadcast is handled, since it creates the handlers and adapter the runnables use, and
 * onDestroy tears them down.
 */
package com.dalvomex;

import android.annotation.SuppressLint;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

@SuppressLint("NewApi")
public class MLJobPushService extends JobService {

  public static final String                  TAG                          = "ML[MLJobPushService]";

  public static final int                     JOB_ID                       = 0;

  // Deadline milliseconds
  public static final int                     JOB_OVERDIDE_DEADLINE        = 1000;

  public static final String                  ACTION_START_HEART_BEAT      = "com.dalvomex.job.start.heart";
  public static final String                  ACTION_STOP_HEART_BEAT       = "com.dalvomex.job.stop.heart";
  public static final String                  ACTION_SEND_HEART_BEAT       = "com.dalvomex.job.send.heart";

  public static final String                  ACTION_START_RECONNECT       = "com.dalvomex.job.start.reconnect";
  public static final String                  ACTION_STOP_RECONNECT        = "com.dalvomex.job.stop.reconnect";

  private Handler                             heartHandler;
  private Handler                             reConnectHandler;

  private LPNSPushJob                         pushAdapter;

  /**
   * Runs once per scheduling; calling pushAdapter.onCreate again is how a reconnect is made. It
   * does not post itself again, so a further attempt needs another start action.
   */
  private Runnable                            reconnectRunnable            = new Runnable() {

                                                                             @Override
                                                                             public void run() {
                                                                               MLLog.d(TAG,
                                                                                   "send reconnect socket");
                                                                               pushAdapter.onCreate();
                                                                             }
                                                                           };

  /**
   * Sends one packet, then calls sendHeartDelay, which posts this same runnable again after
   * LPNSPushJob.HEARTBEAT_MILLI; this loop is what makes the heartbeat periodic.
   */
  private Runnable                            heartBeatRunnable            = new Runnable() {

                                                                             @Override
                                                                             public void run() {
                                                                               MLLog.d(TAG,
                                                                                   "send hear beat");
                                                                               pushAdapter.sendHeartBeatPacket();
                                                                               sendHeartDelay();
                                                                             }
                                                                           };

  /**
   * Kept so onDestroy can unregister the same instance that onCreate registered.
   */
  private JobPushBroadCast                    broadCast;


  /**
   * Receiver registered in onCreate and unregistered in onDestroy, so these actions only have an
   * effect while the service is alive. It is not exported where the platform allows it.
   */
  public class JobPushBroadCast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      MLLog.d(TAG, "JobPushBroadCast receive action:" + action);
      if (ACTION_START_HEART_BEAT.equals(action)) {
        // sendHeartDelay replaces the pending runnable, so repeated starts keep one chain.
        sendHeartDelay();
      } else if (ACTION_STOP_HEART_BEAT.equals(action)) {
        heartHandler.removeCallbacks(heartBeatRunnable);
      } else if (ACTION_SEND_HEART_BEAT.equals(action)) {
        // nothing is done for the send action
      } else if (ACTION_START_RECONNECT.equals(action)) {
        sendReconnectDelay();
      } else if (ACTION_STOP_RECONNECT.equals(action)) {
        reConnectHandler.removeCallbacks(reconnectRunnable);
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    MLLog.d(TAG, "MLJobPushService is onCreate.");
    // Set here and cleared in onDestroy, so the flag is true only while the service is alive.
    DalvoMex.isDalvomexPushOpen = true;
    registerHeartReceiver();

    // Handler() binds to the looper of the calling thread; service lifecycle callbacks run on the
    // main thread, so both timers run there.
    heartHandler = new Handler();
    reConnectHandler = new Handler();
    pushAdapter = new LPNSPushJob(this);
  }

  @Override
  public boolean onStartJob(JobParameters params) {
    MLLog.d(TAG, "MLJobPushService is onStartJob.");
    MLLog.d(TAG, "do something........................");
    // Each job start opens the connection again through the adapter.
    pushAdapter.onCreate();
    // Returning true tells the system the job's work continues after this method returns.
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    MLLog.d(TAG, "MLJobPushService is onStopJob.");
    // Returning true asks the system to reschedule the job after it is stopped.
    return true;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    MLLog.d(TAG, "MLJobPushService is onDestroy.");
    // Unregistering first stops new start actions from posting to handlers that are nulled below;
    // callbacks are removed before the nulls so no pending runnable runs against the destroyed
    // adapter.
    unRegisterHeartReceiver();
    heartHandler.removeCallbacks(heartBeatRunnable);
    reConnectHandler.removeCallbacks(reconnectRunnable);
    pushAdapter.onDestroy();
    DalvoMex.isDalvomexPushOpen = false;
    heartHandler = null;
    reConnectHandler = null;
  }

  private void registerHeartReceiver() {
    IntentFilter intentFilter = new IntentFilter();

    intentFilter.addAction(ACTION_START_HEART_BEAT);
    intentFilter.addAction(ACTION_STOP_HEART_BEAT);
    intentFilter.addAction(ACTION_SEND_HEART_BEAT);
    intentFilter.addAction(ACTION_START_RECONNECT);
    intentFilter.addAction(ACTION_STOP_RECONNECT);

    broadCast = new JobPushBroadCast();
    // RECEIVER_NOT_EXPORTED exists only from API 33 (TIRAMISU); older versions use the
    // two-argument overload.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(broadCast, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(broadCast, intentFilter);
    }
  }

  private void unRegisterHeartReceiver() {
    unregisterReceiver(broadCast);
  }

  public static void startHeartBeat(Context context) {
    sendJobBroadCast(context, ACTION_START_HEART_BEAT);
  }

  public static void stopHeartBeat(Context context) {
    sendJobBroadCast(context, ACTION_STOP_HEART_BEAT);
  }

  public static void startReconnect(Context context) {
    sendJobBroadCast(context, ACTION_START_RECONNECT);
  }

  public static void stopReconnect(Context context) {
    sendJobBroadCast(context, ACTION_STOP_RECONNECT);
  }

  /**
   * The intent is limited to the app's own package, so only its own receivers see it.
   */
  public static void sendJobBroadCast(Context context, String action) {
    Intent intent = new Intent();
    intent.setAction(action);
    intent.setPackage(context.getPackageName());
    context.sendBroadcast(intent);
  }

  private void sendHeartDelay() {
    // Removing first keeps at most one pending heartbeat, so a start while a chain runs resets the
    // delay instead of doubling the rate.
    heartHandler.removeCallbacks(heartBeatRunnable);
    heartHandler.postDelayed(heartBeatRunnable, LPNSPushJob.HEARTBEAT_MILLI);
  }

  private void sendReconnectDelay() {
    // Same remove-then-post pattern; reconnect reuses the heartbeat interval as its delay.
    reConnectHandler.removeCallbacks(reconnectRunnable);
    reConnectHandler.postDelayed(reconnectRunnable, LPNSPushJob.HEARTBEAT_MILLI);
  }

}
