package com.dalvomex.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shows each notification under a fresh id, so a new one never replaces an earlier one.
 */
public class MLNotificationManager {

    /**
     * The instance is created eagerly, so the process has one id counter.
     */
    private static final MLNotificationManager INSTANCE = new MLNotificationManager();

    // Seeded from the clock so ids also differ from those of an earlier process.
    private final AtomicInteger nextId = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private MLNotificationManager() {
    }

    public static MLNotificationManager getInstance() {
        return INSTANCE;
    }

    public void showNotification(Context context, Notification notification) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // incrementAndGet keeps ids unique even when several threads show notifications at
            // once. The seed is in seconds, not ms, so that it fits in an int.
            manager.notify(nextId.incrementAndGet(), notification);
        }
    }
}
