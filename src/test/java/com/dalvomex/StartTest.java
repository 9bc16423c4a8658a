/*
 * Checks what DalvoMex.initialize does. This covers reading options or manifest metadata, saving
 * the installation, anonymous login and the config fetch, leaving SSL defaults alone when asked,
 * rejecting bad input, and not holding the class lock for cache directory lookups.
 */
package com.dalvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;

import org.junit.Test;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

public class StartTest extends SdkTestBase {

    @Test
    public void initializeSavesInstallationLogsInAnonymousUserAndFetchesConfig() {
        // The config value is set on the server before start, so the fetch during initialization
        // already returns it.
        server.config("greeting", "hello");
        start(options());
        MLInstallation installation = MLInstallation.getCurrentInstallation();
        assertNotNull(installation.getObjectId());
        // The installation file appears asynchronously after the save, so the test waits for it
        // instead of asserting at once.
        waitFor(() -> new java.io.File(DalvoMex.getSDKDir().getFile(), "currentInstallation").exists());
        MLUser user = MLUser.getCurrentUser();
        assertNotNull(user.getObjectId());
        assertNotNull(user.getSessionToken());
        // The config fetch also finishes in the background, so its value is polled for.
        waitFor(() -> "hello".equals(MLCloudConfig.getCurrentCloudConfig().getString("greeting", null)));
    }

    @Test
    public void initializeReadsCredentialsFromManifestMetaData() {
        Bundle metaData = new Bundle();
        metaData.putString("com.dalvomex.APPLICATION_ID", "app-1");
        metaData.putString("com.dalvomex.REST_API_KEY", "key-1");
        metaData.putString(DalvoMex.METADATA_REGION, DalvoMex.REGION_US);
        // initialize(context) without options reads the credentials and the region from this
        // metadata.
        setMetaData(context, metaData);
        DalvoMex.initialize(context);
        assertEquals("app-1", DalvoMex.getApplicationId());
        assertEquals("key-1", DalvoMex.getClientKey());
        assertEquals(DalvoMex.REGION_US, DalvoMex.getOptions().serverRegion);
        // The wait passes only once the start's anonymous login has produced a current user.
        waitFor(() -> MLUser.getCurrentUser() != null);
    }

    @Test
    public void sslConfigOffLeavesTheProcessDefaults() {
        // The verifier is recorded before start so the comparison is against the process default.
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        DalvoMex.Options options = options();
        options.enableSSLConfig = false;
        start(options);
        assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
    }

    @Test
    public void cacheDirsDoNotWaitForTheClassLock() throws InterruptedException {
        start(options());
        Thread t = new Thread(() -> DalvoMex.getSubCacheDir("sub"));
        // The main thread holds DalvoMex's class monitor while the other thread calls
        // getSubCacheDir. If that call needed the monitor, the thread would still be blocked after
        // the 10 s join and the assertion would fail.
        synchronized (DalvoMex.class) {
            t.start();
            t.join(10000);
            assertFalse(t.isAlive());
        }
    }

    @Test
    public void missingCredentialsAndUnknownRegionThrow() {
        // Empty metadata has no APPLICATION_ID, so initialize throws a message that names the
        // missing key.
        setMetaData(context, new Bundle());
        try {
            DalvoMex.initialize(context);
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("APPLICATION_ID"));
        }
        DalvoMex.Options options = options();
        // An unknown region name is rejected with IllegalArgumentException and a fixed message.
        options.serverRegion = "MARS";
        try {
            DalvoMex.initialize(context, options);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("Specified region is not available.", expected.getMessage());
        }
    }
}
