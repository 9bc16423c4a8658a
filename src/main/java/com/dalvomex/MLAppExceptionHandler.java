/*
 * Records crashes from uncaught exceptions in a private SharedPreferences file. catchDefException
 * installs a default handler that first calls handleUncaughtException and then the handler it
 * replaced. It then reads every stored report through getLocalException and passes them to
 * upLoad2Server. Each crash is stored as a JSON string keyed by the exception's toString plus the
 * app version, so the same crash repeated in the same version raises crashCount rather than adding
 * an entry. The MUTEX lock serializes writing, reading and clearing of that store.
 */
package com.dalvomex;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class MLAppExceptionHandler {


    private static final String KEY_appName = "appName";
    private static final String KEY_appVersion = "appVersion";
    private static final String KEY_crashCount = "crashCount";
    private static final String KEY_crashDetailInfo = "crashDetailInfo";
    private static final String KEY_crashInfo = "crashInfo";
    private static final String KEY_crashLatestTime = "crashLatestTime";
    private static final String KEY_devicesInfo = "devicesInfo";
    private static final String KEY_packageName = "packageName";
    private static final String SP_UNCATCH_EXCEPTION = "uncathException";
    private static final Object MUTEX = new Object();

    /***
     * Installs a default uncaught exception handler and hands over locally stored crash reports.
     * @param context
     */
    static void catchDefException(final Context context) {
        // Takes the place of the previously installed default handler, which still gets each
        // exception after it is recorded.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                handleUncaughtException(context, thread, ex);
                // For a crash on the thread named main, handleUncaughtException has already ended
                // the process, so the previous handler is reached only for crashes on other
                // threads.
                if (previous != null) {
                    previous.uncaughtException(thread, ex);
                }
            }
        });

        // Reports saved before this launch are read here, and null means the store is empty; this
        // call does not clear the store.
        List<String> exceptionDescs = getLocalException(context);
        if (exceptionDescs != null && exceptionDescs.size() > 0) {
            upLoad2Server(exceptionDescs);
        }
    }

    private static void handleUncaughtException(final Context context, Thread thread, Throwable throwable) {
        // Without the lock, two threads crashing at once could interleave the read and the update
        // of the same preference entry.
        synchronized (MUTEX) {
            StringBuffer backInfo = new StringBuffer();

            long threadID = thread.getId();
            String threadName = thread.getName();
            String processName = getProcessName(android.os.Process.myPid());
            String detailCrashInfo = getUncatchExceptionDetailInfo(throwable);
            // The logged text gives the thread id, the thread name and the process name on one
            // line each, followed by the full stack trace.
            backInfo.append(threadID + "\n")
                    .append(threadName + "\n")
                    .append(processName + "\n")
                    .append(detailCrashInfo);
            Log.e("MLAppExceptionHandler", backInfo.toString());

            ExceptionInfo exceptionInfo = new ExceptionInfo();
            exceptionInfo.appName = context.getApplicationInfo().name;
            try {
                // If the package lookup fails, appVersion stays null and the key then ends in the
                // text null.
                exceptionInfo.appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            exceptionInfo.crashDetailInfo = detailCrashInfo;
            exceptionInfo.crashInfo = throwable.toString();
            exceptionInfo.devicesInfo = getDevicesBuildInfo();
            exceptionInfo.packageName = context.getPackageName();
            exceptionInfo.crashLatestTime = System.currentTimeMillis();
            // A new record starts at one; saveLocalException ignores this value when the key
            // already exists.
            exceptionInfo.crashCount = 1;
            saveLocalException(context, exceptionInfo);

            // Only a main-thread crash kills the process here; for a crash on any other thread,
            // the method returns to the installed handler.
            if ("main".equals(threadName)) {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
        }
    }

    private static String getUncatchExceptionDetailInfo(Throwable throwable) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);
        return writer.toString();
    }

    private static String getDevicesBuildInfo() {
        StringBuffer phoneInfo = new StringBuffer();
        // The output has one NAME:value line per public static field of Build.
        Field[] fields = Build.class.getFields();
        try {
            for (Field field : fields) {
                // Static Build fields are read with a null receiver, so instance fields are skipped;
                // one inaccessible field stops the loop and keeps what was collected so far.
                if (!Modifier.isStatic(field.getModifiers())) continue;
                String value = field.get(null).toString();
                phoneInfo.append(field.getName() + ":" + value + "\n");
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return phoneInfo.toString();
    }

    private static String getProcessName(int pid) {
        BufferedReader reader = null;

        try {
            // The cmdline file holds the command line with NUL separators. trim strips the
            // trailing NULs because they fall below the space character, and an empty file gives
            // null through readLine.
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }

    private static SharedPreferences getSP(Context context) {
        return context.getSharedPreferences(SP_UNCATCH_EXCEPTION, Context.MODE_PRIVATE);
    }

    private static void saveLocalException(Context context, ExceptionInfo exceptionInfo) {
        SharedPreferences sp = getSP(context);
        String key = getExceptionKey(exceptionInfo);
        SharedPreferences.Editor editor = sp.edit();
        // An existing entry keeps its first appName, stack trace and device info; only crashCount
        // and crashLatestTime change, so for example a count of 2 becomes 3.
        if (sp.contains(key)) {
            String exceptionJsonStr = sp.getString(key, null);
            if (exceptionJsonStr != null) {
                // A stored value that does not parse as JSON is left unchanged, and this crash is
                // not counted.
                try {
                    JSONObject jsonObject = new JSONObject(exceptionJsonStr);
                    int crashNum = jsonObject.optInt(KEY_crashCount, 0);
                    jsonObject.putOpt(KEY_crashCount, crashNum + 1);
                    jsonObject.putOpt(KEY_crashLatestTime, exceptionInfo.crashLatestTime);
                    // commit writes synchronously, which matters because a main-thread crash kills
                    // the process right after this method returns.
                    editor.putString(key, jsonObject.toString()).commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(KEY_appName, exceptionInfo.appName);
                jsonObject.put(KEY_appVersion, exceptionInfo.appVersion);
                jsonObject.put(KEY_crashCount, exceptionInfo.crashCount);
                jsonObject.put(KEY_crashDetailInfo, exceptionInfo.crashDetailInfo);
                jsonObject.put(KEY_crashInfo, exceptionInfo.crashInfo);
                jsonObject.put(KEY_crashLatestTime, exceptionInfo.crashLatestTime);
                jsonObject.put(KEY_devicesInfo, exceptionInfo.devicesInfo);
                jsonObject.put(KEY_packageName, exceptionInfo.packageName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            editor.putString(key, jsonObject.toString()).commit();
        }
    }

    private static List<String> getLocalException(Context context) {
        synchronized (MUTEX) {
            SharedPreferences sp = getSP(context);
            Map<String, ?> map = sp.getAll();
            // Each value is cast to String, which holds because saveLocalException writes only
            // strings to this file; an empty store gives null rather than an empty list.
            if (!map.isEmpty()) {
                Iterator<? extends Map.Entry<String, ?>> iterator = map.entrySet().iterator();
                List<String> exceptionDescs = new ArrayList<String>();
                String uncatchExceptionDesc;
                while (iterator.hasNext()) {
                    Map.Entry<String, ?> uncatchException = iterator.next();
                    uncatchExceptionDesc = (String) uncatchException.getValue();
                    exceptionDescs.add(uncatchExceptionDesc);
                }
                return exceptionDescs;
            }
        }
        return null;
    }

    private static void upLoad2Server(List<String> exceptionDescs) {
    }

    private static void clearLocalException(Context context) {
        synchronized (MUTEX) {
            // Removes all stored reports at once, under the same lock as saving and reading.
            getSP(context).edit().clear().commit();
        }
    }

    private static String getExceptionKey(ExceptionInfo exceptionInfo) {
        // For example, an exception whose toString is java.lang.NullPointerException in version
        // 1.2 is keyed java.lang.NullPointerException1.2, so the message text is part of the key.
        return exceptionInfo.crashInfo + exceptionInfo.appVersion;
    }

    /**
     * Plain holder for one crash, copied field by field into the JSON that saveLocalException
     * stores.
     */
    static class ExceptionInfo {
        public String appName;
        public String appVersion;
        public int crashCount;
        public String crashDetailInfo;
        public String crashInfo;
        public long crashLatestTime;
        public String devicesInfo;
        public String packageName;
    }
}
