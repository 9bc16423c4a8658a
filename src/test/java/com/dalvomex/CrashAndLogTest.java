/*
 * Checks that the SDK's uncaught-exception handling stores a crash report in SharedPreferences and
 * still passes each exception to the handler that was installed before it. Also checks that MLLog
 * drops messages below the set level and passes the rest down a chain of LogNodeDecorator links.
 */
package com.dalvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class CrashAndLogTest extends SdkTestBase {

    @Test
    public void uncaughtExceptionIsRecordedAndReachesThePreviousHandler() throws Exception {
        // Kept so the finally block can restore the JVM-wide handler for later tests.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> previous = new AtomicReference<>();
        // Installed before start, so the SDK finds it as the previous handler and must forward to
        // it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.set(e));
        // Makes Robolectric's Process.myPid return the real process id of this JVM.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        try {
            DalvoMex.Options options = options();
            options.enableUncaughtException = true;
            start(options);
            // The same crash is thrown twice to check that repeats merge into one report.
            for (int i = 0; i < 2; i++) {
                previous.set(null);
                Thread worker = new Thread(() -> {
                    throw new IllegalStateException("boom");
                }, "worker");
                worker.start();
                worker.join();
                // Each crash must still reach the previously installed handler with its message
                // intact.
                assertEquals("boom", previous.get().getMessage());
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
        SharedPreferences sp = context.getSharedPreferences("uncathException", 0);
        Map<String, ?> reports = sp.getAll();
        // Two identical crashes give one entry with crashCount 2. Its key is the exception's
        // toString followed by the app's versionName.
        assertEquals(1, reports.size());
        String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        JSONObject report = new JSONObject((String) reports.get("java.lang.IllegalStateException: boom" + version));
        assertEquals(2, report.getInt("crashCount"));
        assertEquals(context.getPackageName(), report.getString("packageName"));
        // The detail text holds the stack trace, which includes a frame from this test class.
        assertTrue(report.getString("crashDetailInfo").contains("at com.dalvomex.CrashAndLogTest"));
    }

    @Test
    public void messagesBelowTheLogLevelDoNotReachTheNodes() {
        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();
        // The first link records priority, tag and message. The second records only the message,
        // so the two lists show which link saw what.
        LogNodeDecorator chain = new LogNodeDecorator((p, tag, msg, tr) -> first.add(p + " " + tag + " " + msg));
        LogNodeDecorator next = new LogNodeDecorator((p, tag, msg, tr) -> second.add(msg));
        chain.setNext(next);
        MLLog.setWrapper(chain);
        try {
            DalvoMex.setLogLevel(Log.WARN);
            MLLog.i("T", "info");
            MLLog.w("T", "warn");
            MLLog.e("error");
            // With the level at WARN, the info call is dropped. The tagless MLLog.e call is logged
            // under the tag "ML[MLLog]".
            assertEquals(Arrays.asList(Log.WARN + " T warn", Log.ERROR + " ML[MLLog] error"), first);
            // A disabled link skips its own node but still passes the message on.
            chain.setEnabled(false);
            MLLog.e("T", "later");
            // The disabled first link adds nothing for "later", but the second link still gets it.
            assertEquals(2, first.size());
            assertEquals(Arrays.asList("warn", "error", "later"), second);
        } finally {
            // Restores a level that lets everything through and a console node, so later tests log
            // as before.
            DalvoMex.setLogLevel(Integer.MAX_VALUE);
            MLLog.setWrapper(new LogNodeDecorator(new ConsoleLogNode()));
        }
    }
}
