/*
 * Stores marketing analytics records as cache files and uploads them in the background.
 * saveCampaign writes a JSON object into a shared on-disk cache and then queues onEvent on a
 * single-thread executor. onEvent pulls up to 50 cached files, parses each one and sends it with a
 * TaskEventually. A file is deleted when it cannot be parsed, when the send succeeds, or when the
 * server returns a positive error code other than CONNECTION_FAILED; otherwise it stays for a
 * later pass.
 */
package com.dalvomex;

import android.text.TextUtils;

import com.dalvomex.exception.MLException;
import com.dalvomex.internal.EventListener;
import com.dalvomex.utils.FileHandles;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketingEvent implements EventListener{

    static final String MARKETING = "marketing";
    private static final String TAG = "ML[MarketingEvent]";

    /**
     * One cache is shared by every instance and static call, capped at 2 * 1024 * 1024 = 2,097,152
     * bytes and at MAX_ANALYTICS_CACHE_FILES files.
     */
    private static MLLocalCache sCacheStore = new MLLocalCache(DalvoMex.getSubFileDir("MarketingCache"),
            2 * 1024 * 1024, DalvoMex.Constants.MAX_ANALYTICS_CACHE_FILES);
    // One thread, so each cached entry is sent once.
    private static final ExecutorService sUploader = Executors.newSingleThreadExecutor();

    private MarketingEvent() {
    }

    /**
     * Returns null for a missing file, empty content or text that is not a JSON object, so onEvent
     * handles all three cases the same way.
     */
    private static JSONObject getRequestObject(File file) {
        if (null == file || !file.exists()) {
            return null;
        }

        MLLog.d(TAG, "[Load]" + file.getName());
        String content = FileHandles.absolute(file).tryReadString();

        if (TextUtils.isEmpty(content)) {
            return null;
        }

        try {
            return new JSONObject(content);
        } catch (JSONException e) {
            MLLog.e(TAG, "Unable to encode content.\n" + e.getMessage());
            return null;
        }
    }

    @Override
    public void onEvent(Object args) {
        // At most 50 files are handled per pass; any remaining files wait for the next call.
        List<File> files = sCacheStore.pullAll(50);
        if (null == files || files.isEmpty()) {
            return;
        }

        for (final File file : files) {
            if (null == file || !file.exists()) {
                continue;
            }

            JSONObject object = getRequestObject(file);
            if (null == object) {
                // An entry that cannot be parsed is deleted so it is not picked up again on every
                // pass.
                sCacheStore.removeFile(file);
                continue;
            }

            Command command = MarketingCommandCreator.constructAnalytics(object);
            command.callbackOn(null);

            TaskEventually task = new TaskEventually(new MLCallback<JSONObject>() {
                @Override
                void internalDone(JSONObject response, MLException error) {
                    if (error != null) {
                        MLLog.d(TAG, "Unable to send marketing analytics information.\n" + error.getMessage());
                        // Codes of zero or below and CONNECTION_FAILED keep the file for a retry;
                        // any other positive code deletes it, since resending the same body would
                        // fail the same way.
                        if(error.getCode() > 0 && error.getCode() != MLException.CONNECTION_FAILED){
                            MLLog.d(TAG, "Unable to send analytics information because 400.");
                            sCacheStore.removeFile(file); //400
                        }
                        return;
                    }

                    MLLog.d(TAG,"Complete sending marketing analytics information.");
                    sCacheStore.removeFile(file);        //200
                }
            });

            task.setCommand(command);
            task.execute();
        }
    }

    /**
     * Writes the entry before scheduling the upload so the new file is already on disk when
     * onEvent pulls from the cache; the upload never runs on the caller's thread.
     */
    static void saveCampaign(JSONObject object){
        saveEntry(MARKETING, object);
        sUploader.execute(new Runnable() {
            @Override
            public void run() {
                new MarketingEvent().onEvent(null);
            }
        });
    }

    private static File saveEntry(String prefix, JSONObject object) {
        IMLCache.Entry entry = createEntry(prefix, object);
        return sCacheStore.put(entry);
    }

    private static IMLCache.Entry createEntry(String prefix, JSONObject object) {
        // Each entry carries the given prefix and the version string "2.0", and its data is the
        // object's JSON text.
        IMLCache.Entry entry = IMLCache.Entry.createEntry(prefix, "2.0");
        entry.data = object.toString();

        return entry;
    }
}
