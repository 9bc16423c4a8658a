/*
 * Wraps a HandlerThread with a handler on the main looper and, once prepare runs, a handler on
 * this thread's own looper. Call prepare after start, since a HandlerThread's looper exists only
 * while the thread runs.
 */
package com.dalvomex;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

class WorkerThread extends HandlerThread {

    private Handler mainHandler;

    private Handler backgroundHandler;

    public WorkerThread(String name) {
        super(name);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public Handler prepare() {
        backgroundHandler = new Handler(this.getLooper());
        return backgroundHandler;
    }

    public void post(Runnable runnable) {
        if (mainHandler != null) {
            mainHandler.post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Before prepare has run, the runnable runs at once on the calling thread.
     */
    public void postInBackground(Runnable runnable) {
        if (backgroundHandler != null) {
            backgroundHandler.post(runnable);
        } else {
            runnable.run();
        }
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public Handler getBackgroundHandler() {
        return backgroundHandler;
    }
}
