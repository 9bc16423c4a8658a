/*
 * Runs push with GCM selected through the app's meta data before each test. One test checks that
 * the installation is saved without a push type at start, and that creating MLPushService later
 * stores pushType gcm and a device token. The other sends GCM broadcasts and counts the
 * notifications posted through the shadowed NotificationManager.
 */
package com.dalvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class GcmPushTest extends SdkTestBase {

    /**
     * Meta data set before start chooses gcm as the push channel and supplies the sender id the
     * token is built from.
     */
    @Before
    public void gcm() {
        Bundle metaData = new Bundle();
        metaData.putString("ml_push", "gcm");
        metaData.putString("com.dalvomex.push.gcm_sender_id", "id:4711");
        metaData.putInt("com.google.android.gms.version", 12451000);
        setMetaData(context, metaData);
    }

    private JSONObject savedInstallation() {
        return server.object("_Installation", MLInstallation.getCurrentInstallation().getObjectId());
    }

    @Test
    public void withoutPlayServicesInstallationIsRegisteredAndGcmJobSavesToken() {
        start(options());
        // Starting alone saves an installation with no pushType, and no job is pending under
        // MLJobPushService.JOB_ID.
        assertFalse(savedInstallation().has("pushType"));
        assertNull(context.getSystemService(JobScheduler.class).getPendingJob(MLJobPushService.JOB_ID));

        // Creating the push service triggers registration. The expected token joins the sender id
        // digits after "id:" to the package name with a colon, giving "4711:" plus the package.
        Robolectric.buildService(MLPushService.class).create();
        waitFor(() -> "gcm".equals(savedInstallation().optString("pushType")));
        assertEquals("4711:" + context.getPackageName(), savedInstallation().optString("deviceToken"));
    }

    private List<Notification> notifications() {
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void gcmMessageBecomesNotificationAndEmptyIntentIsIgnored() {
        start(options());
        // A receive broadcast carrying title and alert extras becomes one notification with that
        // title and text.
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Hi").putExtra("alert", "From GCM"));
        waitFor(() -> notifications().size() == 1);
        Notification n = notifications().get(0);
        assertEquals("Hi", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("From GCM", n.extras.getString(Notification.EXTRA_TEXT));

        // A registration broadcast with no extras posts nothing. Idling the main looper runs any
        // work it queued before the count is checked again.
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notifications().size());
    }
}
