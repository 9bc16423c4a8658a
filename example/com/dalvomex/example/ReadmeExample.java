/*
 * Runs the README flow as a Robolectric test: it points the SDK's REST, file and analytics
 * endpoints at a local StandInServer, initializes the SDK, saves a GameScore and queries it back.
 * Each background step ends in a callback that sets a flag, and waitUntil keeps running the main
 * looper until that flag is set, so the steps run one after another. The server is stopped once
 * the query has answered.
 */
package com.dalvomex.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dalvomex.DalvoMex;
import com.dalvomex.FindCallback;
import com.dalvomex.MLDataManager;
import com.dalvomex.MLInstallation;
import com.dalvomex.MLObject;
import com.dalvomex.MLQuery;
import com.dalvomex.MLQueryManager;
import com.dalvomex.MLUser;
import com.dalvomex.SaveCallback;
import com.dalvomex.TestUtils;
import com.dalvomex.exception.MLException;
import com.dalvomex.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The README example: an app starts the SDK (under Robolectric, against the stand-in server),
 * saves an object and finds it again with a query.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {

    @Test
    public void run() {
        StandInServer server = new StandInServer();
        // The endpoints are redirected before DalvoMex.initialize so that the requests it starts
        // go to the local server.
        TestUtils.useRestServer(server.baseUrl());
        TestUtils.useFileServer(server.baseUrl());
        TestUtils.useAnalyticsServer(server.baseUrl() + "/ana/at");
        TestUtils.useAnalyticsServer2(server.baseUrl() + "/track/event");

        Context context = RuntimeEnvironment.getApplication();
        DalvoMex.Options options = new DalvoMex.Options();
        options.applicationID = "example-app";
        options.restAPIKey = "example-key";
        DalvoMex.initialize(context, options);
        // Initialization finishes in the background. This waits for the current user and for an
        // installation that has an objectId, because the two lines below print them and either
        // could still be null.
        waitUntil(() -> MLUser.getCurrentUser() != null
                && MLInstallation.getCurrentInstallation().getObjectId() != null);
        System.out.println("installation id: " + MLInstallation.getCurrentInstallation().getInstallationId());
        System.out.println("anonymous user id: " + MLUser.getCurrentUser().getObjectId());

        MLObject score = MLObject.create("GameScore");
        score.put("player", "Ada");
        score.put("score", 1337);
        AtomicBoolean saved = new AtomicBoolean();
        MLDataManager.saveInBackground(score, new SaveCallback() {
            @Override
            public void done(MLException e) {
                // The objectId is read inside the callback, after the save has had its chance to
                // fill it in.
                System.out.println("saved GameScore " + score.getObjectId() + (e == null ? "" : " error: " + e));
                saved.set(true);
            }
        });
        waitUntil(saved::get);

        MLQuery<MLObject> query = MLQuery.getQuery("GameScore");
        // Only scores above 1000 match, so the 1337 saved above qualifies.
        query.whereGreaterThan("score", 1000);
        AtomicBoolean found = new AtomicBoolean();
        MLQueryManager.findAllInBackground(query, new FindCallback<MLObject>() {
            @Override
            public void done(List<MLObject> list, MLException e) {
                for (MLObject o : list) {
                    System.out.println("found " + o.getString("player") + " with score " + o.get("score"));
                }
                found.set(true);
            }
        });
        waitUntil(found::get);
        server.stop();
    }

    private static void waitUntil(java.util.function.BooleanSupplier done) {
        // The wait gives up after 20 seconds and just returns, so a step that never finishes lets
        // the test go on instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Robolectric runs work posted to the main looper only when the looper is idled, so a
            // callback posted there is delivered here.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, the same way a timeout does.
                return;
            }
        }
    }
}
