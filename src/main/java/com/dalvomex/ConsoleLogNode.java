package com.dalvomex;

import android.util.Log;

/**
 * Writes to android.util.Log, with the stack trace after the message when there is one.
 */
public class ConsoleLogNode implements LogNode {

    @Override
    public void println(int priority, String tag, String msg, Throwable tr) {
        if (tr != null) {
            msg = msg + "\n" + Log.getStackTraceString(tr);
        }
        Log.println(priority, tag, msg);
    }
}
