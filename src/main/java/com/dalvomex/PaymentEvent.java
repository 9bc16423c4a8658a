/*
 * Keeps payment records in a disk cache and sends them to the server in batches. savePayment wraps
 * a JSON object in a cache entry tagged PaymentDTO and stores it. onEvent pulls cached files,
 * reads each back as JSON and posts the array through a command built by PaymentCommandCreator.
 * The pulled files are deleted from the cache only after a success, or after an error with a
 * positive code other than CONNECTION_FAILED; after any other error they stay where they are.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;
import com.dalvomex.internal.EventListener;
import com.dalvomex.utils.FileHandles;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentEvent implements EventListener {

    private static final String TAG = "ML[PaymentEvent]";

    static final String PAYMENT = "PaymentDTO";

    /**
     * Shared by every method here, so the entries saved by savePayment and the files pulled in
     * onEvent come from the same cache directory.
     */
    private static MLLocalCache sCacheStore = new MLLocalCache(DalvoMex.getSubFileDir("PaymentCache"), 2 * 1024 * 1024,
            DalvoMex.Constants.MAX_ANALYTICS_CACHE_FILES);

    private PaymentEvent() {

    }

    /**
     * Returns null for a null or empty list; a file that fails to read as a JSON object is removed
     * from the cache and left out, so it holds back none of the others.
     */
    private static JSONArray getRequestArray(List<File> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }

        JSONArray array = new JSONArray();
        for (File file : list) {
            JSONObject json = FileHandles.absolute(file).tryReadJSONObject();
            if (json == null) {
                sCacheStore.removeFile(file);
                continue;
            }
            array.put(json);
        }

        return array;
    }

    @Override
    public void onEvent(Object obj) {
        // The list is final because the callback below removes these same files once the send
        // finishes.
        final List<File> files = sCacheStore.pullAll(50);

        if (files == null || files.isEmpty()) {
            return;
        }

        JSONArray analyticsArray = getRequestArray(files);

        // An empty array here means every pulled file failed to parse, and getRequestArray has
        // already removed each of them.
        if (analyticsArray == null || analyticsArray.length() == 0) {
            return;
        }

        Command command = PaymentCommandCreator.constructAnalytics(analyticsArray);
        command.callbackOn(null);

        TaskEventually eventually = new TaskEventually(new MLCallback<JSONObject>() {
            @Override
            void internalDone(JSONObject result, MLException e) {
                if (e != null) {
                    MLLog.d(TAG, "Unable to send payment analytics information.\n" + e.getMessage());
                    // A connection failure, or a code of zero or below, leaves the files in the
                    // cache; any other positive code discards the whole pulled batch, just as a
                    // success does.
                    if (e.getCode() > 0 && e.getCode() != MLException.CONNECTION_FAILED) {
                        MLLog.d(TAG, "Unable to send payment analytics information because 400.");
                        sCacheStore.removeFiles(files);
                    }
                } else {
                    MLLog.d(TAG, "Complete sending payment analytics information.");
                    sCacheStore.removeFiles(files);
                }
            }
        });

        eventually.setCommand(command);
        eventually.execute();
    }

    static void savePayment(JSONObject data) {
        saveEntry(PAYMENT, data);
    }

    private static File saveEntry(String tag, JSONObject data) {
        IMLCache.Entry entry = createEntry(tag, data);
        return sCacheStore.put(entry);
    }

    private static IMLCache.Entry createEntry(String tag, JSONObject data) {
        // The entry holds the data as its JSON text, not the object itself.
        IMLCache.Entry entry = IMLCache.Entry.createEntry(tag, "2.0");
        entry.data = data.toString();
        return entry;
    }
}
