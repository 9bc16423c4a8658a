/*
 * Saves the current installation and fetches it back, comparing custom keys, installationId and
 * deviceType on the server copy. It also subscribes to and unsubscribes from push channels through
 * MLPushManager. The two helpers turn the callback APIs into blocking calls that return either the
 * result or the MLException.
 */
package com.dalvomex;

import static org.junit.Assert.assertEquals;

import com.dalvomex.exception.MLException;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

public class InstallationTest extends SdkTestBase {

    /**
     * Blocks until the fetch callback has run and returns the fetched installation. An error is
     * stored in the same slot in its place.
     */
    private static MLInstallation fetch(MLInstallation installation) {
        AtomicReference<Object> out = new AtomicReference<>();
        MLInstallationManager.fetchInBackground(installation, new GetCallback<MLInstallation>() {
            @Override
            public void done(MLInstallation fetched, MLException e) {
                out.set(e != null ? e : fetched);
            }
        });
        return (MLInstallation) await(out);
    }

    /**
     * Builds a save callback that records "ok" on success or the exception on failure, so a test
     * can await one value and compare it to "ok".
     */
    private static SaveCallback into(AtomicReference<Object> out) {
        return new SaveCallback() {
            @Override
            public void done(MLException e) {
                out.set(e != null ? e : "ok");
            }
        };
    }

    @Test
    public void currentInstallationSavesAndFetches() throws Exception {
        start(options());
        MLInstallation installation = MLInstallation.getCurrentInstallation();
        installation.put("level", 7);
        AtomicReference<Object> saved = new AtomicReference<>();
        MLInstallationManager.saveInBackground(installation, into(saved));
        assertEquals("ok", await(saved));
        // The server copy holds the custom key, the local installationId and the deviceType
        // android.
        JSONObject stored = server.object("_Installation", installation.getObjectId());
        assertEquals(7, stored.getInt("level"));
        assertEquals(installation.getInstallationId(), stored.getString("installationId"));
        assertEquals("android", stored.getString("deviceType"));

        // A hollow object made for class _Installation comes back as an MLInstallation, which is
        // what lets fetch cast the result.
        MLInstallation fetched = fetch((MLInstallation) MLObject.createWithoutData("_Installation", installation.getObjectId()));
        assertEquals(installation.getInstallationId(), fetched.getInstallationId());
        // The stored 7 comes back as an Integer.
        assertEquals(7, fetched.get("level"));
    }

    @Test
    public void channelsSubscribeAndUnsubscribe() throws Exception {
        start(options());
        MLInstallation installation = MLInstallation.getCurrentInstallation();
        // Each subscription is awaited before the next starts, so the saves do not overlap.
        for (String channel : new String[]{"news", "sport"}) {
            AtomicReference<Object> done = new AtomicReference<>();
            MLPushManager.subscribeInBackground(channel, into(done));
            assertEquals("ok", await(done));
        }
        AtomicReference<Object> done = new AtomicReference<>();
        MLPushManager.unsubscribeInBackground("news", into(done));
        assertEquals("ok", await(done));
        // After removing news, the server array holds only sport. The fetched installation gives
        // the same channels as a Java List.
        assertEquals("[\"sport\"]", server.object("_Installation", installation.getObjectId()).getJSONArray("channels").toString());
        assertEquals(Arrays.asList("sport"), fetch(installation).get("channels"));
    }
}
