package com.dalvomex.internal;

/**
 * Told when a session starts; reset is true when the previous session has ended.
 */
public interface SessionCallback {

    /**
     * When reset is false, the previous session has not ended.
     */
    void onSessionStart(boolean reset);
}
