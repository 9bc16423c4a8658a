package com.dalvomex;

import android.util.Log;

/**
 * Writes to android.util.Log, with the stack trace after the message when there is one. A null
 * message is written as "null", since Log.println refuses null.
 */
public class ConsoleLogNode implements LogNode {

    @Override
    public void println(int priority, String tag, String msg, Throwable tr) {
        String text = String.valueOf(msg);
        if (tr != null) {
            // The message comes first and the trace on the following lines, so a single Log entry
            // holds both.
            text = text + "\n" + Log.getStackTraceString(tr);
        }
        Log.println(priority, tag, text);
    }
}
