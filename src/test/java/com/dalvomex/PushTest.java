package com.dalvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.dalvomex.internal.push.PushResponse;
import com.dalvomex.standin.StandInMarketing;
import com.dalvomex.standin.StandInPush;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.Md5;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PushTest extends SdkTestBase {
    private StandInPush push;
    /**
     * Every job service built in a test is kept here so stopJobs can destroy it; a test that
     * destroys one itself removes it first.
     */
    private final List<ServiceController<MLJobPushService>> jobs = new ArrayList<>();

    public static class OpenedActivity extends Activity {
    }

    /**
     * Overrides the activity choice so the open path that starts a subclass-chosen activity can be
     * checked.
     */
    public static class OpenReceiver extends MLPushBroadcastReceiver {
        @Override
        protected Class<? extends Activity> getActivity(Intent intent) {
            return OpenedActivity.class;
        }
    }

    @Before
    public void lpns() {
        push = StandInPush.of(server);
        Bundle metaData = new Bundle();
        // The push type is read from app meta-data, so it must be set before start;
        // unknownPushTypeThrows replaces it with an unknown value.
        metaData.putString("ml_push", "lpns");
        setMetaData(context, metaData);
        // Logging is raised for each test and set back to none in stopJobs.
        DalvoMex.setLogLevel(DalvoMex.LOG_LEVEL_ERROR);
    }

    @After
    public void stopJobs() {
        // Pending main-thread work runs first, so it does not run against destroyed services.
        shadowOf(Looper.getMainLooper()).idle();
        for (ServiceController<MLJobPushService> job : jobs) job.destroy();
        DalvoMex.setLogLevel(DalvoMex.LOG_LEVEL_NONE);
    }

    private String key() {
        // Valid only after start, when both the application id and the installation id exist.
        return Md5.encode(DalvoMex.getApplicationId() + MLInstallation.getCurrentInstallationId());
    }

    private List<Notification> notifications() {
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private JobScheduler scheduler() {
        return context.getSystemService(JobScheduler.class);
    }

    /** Starts the scheduled job as the host would. */
    private MLJobPushService startJob() {
        // Waits until the SDK has scheduled the job under JOB_ID, then creates the service and
        // calls onStartJob with null parameters.
        waitFor(() -> scheduler().getPendingJob(MLJobPushService.JOB_ID) != null);
        ServiceController<MLJobPushService> job = Robolectric.buildService(MLJobPushService.class).create();
        jobs.add(job);
        job.get().onStartJob(null);
        return job.get();
    }

    private static int errors(String code) {
        int n = 0;
        // Counts "Receive error: <code>" lines logged under the job's tag, so tests can wait for a
        // given number of failed attempts.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(LPNSPushJob.TAG)) {
            if (item.msg.contains("Receive error: " + code)) n++;
        }
        return n;
    }

    /** Delivers a message to the push receiver as the job does. */
    private void receive(JSONObject extras) {
        // Skips the connection entirely: the message is broadcast straight to
        // MLPushBroadcastReceiver with the receive action and the JSON fields as extras.
        Intent intent = new Intent(MLPushBroadcastReceiver.PUSH_INTENT_RECEIVE)
                .setComponent(new ComponentName(context, MLPushBroadcastReceiver.class))
                .putExtras(MLUtils.toBundle(extras));
        // The count is taken before sending, so the wait ends when this message's notification
        // appears even if others already exist.
        int before = notifications().size();
        context.sendBroadcast(intent);
        waitFor(() -> notifications().size() > before);
    }

    @Test
    public void initializeSavesLpnsInstallationAndSchedulesTheJob() {
        start(options());
        // Starting saves the installation on the server with pushType "lpns" and schedules
        // MLJobPushService.
        waitFor(() -> "lpns".equals(server.object("_Installation", MLInstallation.getCurrentInstallation().getObjectId()).optString("pushType")));
        waitFor(() -> scheduler().getPendingJob(MLJobPushService.JOB_ID) != null);
        assertEquals(MLJobPushService.class.getName(),
                scheduler().getPendingJob(MLJobPushService.JOB_ID).getService().getClassName());
    }

    @Test
    public void jobConnectsAndOnlineMessageBecomesNotification() throws Exception {
        start(options());
        startJob();
        waitFor(() -> push.isConnected(key()));
        // "title" becomes the notification title and "alert" its text.
        push.push(key(), new JSONObject().put("title", "Hi").put("alert", "Hello there"));
        waitFor(() -> notifications().size() == 1);
        Notification n = notifications().get(0);
        assertEquals("Hi", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello there", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void offlineMessagesArriveOnConnectAndShownOnesNotAgainAfterReconnect() throws Exception {
        start(options());
        push.push(key(), new JSONObject().put("title", "one").put("alert", "1"));
        MLJobPushService job = startJob();
        waitFor(() -> notifications().size() == 1 && push.isConnected(key()));
        push.disconnect(key());
        push.push(key(), new JSONObject().put("title", "two").put("alert", "2"));
        // Restarts the same job after the server dropped the connection; "two" is pushed while
        // disconnected.
        job.onStartJob(null);
        waitFor(() -> push.isConnected(key()));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = new ArrayList<>();
        for (Notification n : notifications()) titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        Collections.sort(titles);
        // Titles are sorted so arrival order does not matter; exactly one "one" shows that
        // reconnecting does not show it again.
        assertEquals(List.of("one", "two"), titles);
    }

    @Test
    public void openingNotificationStartsUriOrSubclassActivity() throws Exception {
        start(options());
        Uri uri = Uri.parse("http://example.com/news");
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.browser";
        viewer.activityInfo.name = "com.browser.Main";
        // A viewer is registered for the URI so the view intent built on open resolves to an
        // activity.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, uri), viewer);
        receive(new JSONObject().put("title", "News").put("alert", "Read it").put("uri", uri.toString()));
        notifications().get(0).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Opening a message with "uri" starts a view intent for that URI, carrying the title as an
        // extra.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(uri, started.getData());
        assertEquals("News", started.getStringExtra("title"));

        shadowOf(context.getPackageManager()).addActivityIfNotPresent(new ComponentName(context, OpenedActivity.class));
        // Without a URI, an open intent reaching the subclass starts its chosen activity with the
        // intent's extras.
        new OpenReceiver().onReceive(context, new Intent(MLPushBroadcastReceiver.PUSH_INTENT_OPEN).putExtra("item", "7"));
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OpenedActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("7", started.getStringExtra("item"));
    }

    @Test
    public void campaignMessageIsTrackedWhenShownAndWhenOpened() throws Exception {
        start(options());
        receive(new JSONObject().put("title", "Sale").put("alert", "Now").put("campaignId", "c1").put("creative", "cr1"));
        notifications().get(0).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        StandInMarketing market = StandInMarketing.of(server);
        // One display and one open of a campaign message give two analytics events.
        waitFor(() -> market.analytics().size() == 2);
        List<String> tracked = new ArrayList<>();
        for (Object sent : market.analytics()) {
            JSONObject event = (JSONObject) sent;
            tracked.add(event.getString("campaignId") + "/" + event.getString("creative") + "/" + event.getString("eventType"));
        }
        Collections.sort(tracked);
        // Sorted, the events carry campaign c1, creative cr1 and eventType values 0 and 2.
        assertEquals(List.of("c1/cr1/0", "c1/cr1/2"), tracked);
    }

    @Test
    public void heartbeatAndReconnectActionsReachTheJob() throws Exception {
        start(options());
        startJob();
        // Waits for the connection and exactly one start-heart-beat broadcast before counting
        // heartbeats.
        waitFor(() -> push.isConnected(key()) && startHeartBeats() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, push.heartbeats(key()));
        // Advancing the main looper by one period must send exactly the second heartbeat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LPNSPushJob.HEARTBEAT_MILLI));
        waitFor(() -> push.heartbeats(key()) == 2);
        push.disconnect(key());
        // After the server drops the connection, this request and one more period lead the job to
        // connect again.
        MLHeartBeatReceiver.requestCommet(context);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LPNSPushJob.HEARTBEAT_MILLI));
        waitFor(() -> push.isConnected(key()));

        // The job's broadcasts go to this package only, and its receiver is not exported.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Every broadcast whose action starts with "com.dalvomex.job." is addressed to this
            // package.
            if (String.valueOf(sent.getAction()).startsWith("com.dalvomex.job.")) assertEquals(context.getPackageName(), sent.getPackage());
        }
        int notExported = 0;
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // Exactly one JobPushBroadCast receiver is registered, and with the not-exported flag.
            if (w.broadcastReceiver instanceof MLJobPushService.JobPushBroadCast && w.flags == Context.RECEIVER_NOT_EXPORTED) notExported++;
        }
        assertEquals(1, notExported);
    }

    @Test
    public void bootRestartsPushOnlyAfterInitialize() {
        // A new process, before the app has initialized the SDK.
        ReflectionHelpers.setStaticField(DalvoMex.class, "sApplicationContext", null);
        // With the static context and options cleared, a boot broadcast must schedule no job.
        ReflectionHelpers.setStaticField(DalvoMex.class, "sOptions", null);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(scheduler().getPendingJob(MLJobPushService.JOB_ID));

        start(options());
        startJob();
        waitFor(() -> push.isConnected(key()));
        shadowOf(Looper.getMainLooper()).idle();
        // After the jobs are canceled, a boot broadcast in an initialized process must schedule
        // the job again.
        scheduler().cancelAll();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor(() -> scheduler().getPendingJob(MLJobPushService.JOB_ID) != null);
    }

    @Test
    public void closeDisconnectsUntilPushIsOpenedAgain() throws Exception {
        start(options());
        startJob();
        waitFor(() -> push.isConnected(key()));
        shadowOf(Looper.getMainLooper()).idle();
        DalvoMex.closeDalvomexPush(context);
        // Closing push cancels the scheduled job and reports push as closed.
        assertNull(scheduler().getPendingJob(MLJobPushService.JOB_ID));
        // Removed from the list so stopJobs does not destroy it a second time.
        jobs.remove(0).destroy();
        assertFalse(DalvoMex.isDalvomexPushOpen());
        waitFor(() -> !push.isConnected(key()));
        push.push(key(), new JSONObject().put("title", "late").put("alert", "l"));
        // Gives a wrongly delivered message 300 ms to appear before checking there is no
        // notification.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notifications().isEmpty());

        DalvoMex.openDalvomexPush(context);
        startJob();
        // After push is opened again and a new job starts, the message pushed while closed is
        // delivered.
        waitFor(() -> notifications().size() == 1 && push.isConnected(key()));
        assertEquals("late", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aReconnectKeepsOneHeartbeatPerPeriod() throws Exception {
        start(options());
        MLJobPushService job = startJob();
        waitFor(() -> push.isConnected(key()));
        push.disconnect(key());
        // Reconnecting the same job sends a second start-heart-beat broadcast.
        job.onStartJob(null);
        waitFor(() -> push.isConnected(key()) && startHeartBeats() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        int before = push.heartbeats(key());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LPNSPushJob.HEARTBEAT_MILLI));
        waitFor(() -> push.heartbeats(key()) > before);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // Even after two starts, one period adds exactly one heartbeat; the 300 ms sleep gives any
        // extra heartbeat time to show.
        assertEquals(before + 1, push.heartbeats(key()));
    }

    private int startHeartBeats() {
        int n = 0;
        // Counts every start-heart-beat broadcast sent so far in the test.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (MLJobPushService.ACTION_START_HEART_BEAT.equals(sent.getAction())) n++;
        }
        return n;
    }

    @Test
    public void failedNodeLookupSchedulesReconnect() {
        start(options());
        push.setNodeLookupError(500);
        startJob();
        // With the lookup failing with 500, the test waits until five such errors have been
        // logged.
        waitFor(() -> errors("500") == 5);
        push.setNodeLookupError(0);
        waitFor(() -> {
            // Each poll advances the main looper by one heartbeat period, which drives the
            // scheduled reconnect once the lookup works again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LPNSPushJob.HEARTBEAT_MILLI));
            return push.isConnected(key());
        });
    }

    @Test
    public void refusedHandshakeOpensNoConnection() throws Exception {
        start(options());
        push.setRefuseHandshake(true);
        push.push(key(), new JSONObject().put("title", "kept").put("alert", "k"));
        startJob();
        // A refused handshake logs one error carrying the ILLEGAL_TOKEN code.
        waitFor(() -> errors(String.valueOf(PushResponse.ILLEGAL_TOKEN)) == 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(push.isConnected(key()));
        assertEquals(0, push.heartbeats(key()));
        // No connection, no heartbeat, and the message pushed beforehand is not shown.
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void unknownPushTypeThrows() {
        Bundle metaData = new Bundle();
        metaData.putString("ml_push", "carrier-pigeon");
        setMetaData(context, metaData);
        try {
            // Initializing with an unknown push type must throw an IllegalArgumentException whose
            // message names the type; returning normally fails the test.
            DalvoMex.initialize(context, options());
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("carrier-pigeon"));
        }
    }
}
