/*
 * Base for push handlers. It keeps the application context; onCreate and onDestroy do nothing
 * unless overridden.
 */
package com.dalvomex;

import android.content.Context;
import android.content.Intent;

abstract class PushAdapter {

    protected Context context;

    public PushAdapter(Context context) {
        this.context = context.getApplicationContext();
    }

    public abstract int onStartCommand(Intent intent, int flags, int startId);

    public void onCreate() {
    }

    public void onDestroy() {
    }

}
