/*
 * Base class for these Robolectric tests. Before each test it creates a new StandInServer and
 * points the SDK's REST, file and analytics URLs at it, and after each test it stops that server.
 * Subclasses call start to initialize the SDK with options, then use waitFor or await to block
 * until asynchronous results arrive.
 */
package com.dalvomex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.dalvomex.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in server, points the SDK at it and gives a way to wait for callbacks, which
 * the SDK posts to the paused main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected StandInServer server;
    protected Context context;

    @Before
    public void pointAtStandIn() {
        context = RuntimeEnvironment.getApplication();
        server = new StandInServer();
        // Dropping the in-memory current user and installation keeps one test's signed-in user or
        // installation out of the next test.
        TestUtils.clearCurrentUserFromMemory();
        TestUtils.clearCurrentInstallationFromMemory();
        TestUtils.useRestServer(server.baseUrl());
        TestUtils.useFileServer(server.baseUrl());
        TestUtils.useAnalyticsServer(server.baseUrl() + "/ana/at");
        TestUtils.useAnalyticsServer2(server.baseUrl() + "/track/event");
    }

    @After
    public void stopStandIn() {
        server.stop();
    }

    /**
     * Every subclass uses these credentials; RestTest's request without headers is refused with
     * APPID_AND_KEY_NOT_MATCHED.
     */
    protected static DalvoMex.Options options() {
        DalvoMex.Options options = new DalvoMex.Options();
        options.applicationID = "app-1";
        options.restAPIKey = "key-1";
        return options;
    }

    /** Initializes with the given options and waits until the start's own calls are done. */
    protected void start(DalvoMex.Options options) {
        DalvoMex.initialize(context, options);
        // The installation stops being transient once it is saved. The user check applies only
        // when anonymous users are enabled, because otherwise no current user ever appears and the
        // wait would time out.
        waitFor(() -> !MLInstallation.getCurrentInstallation().isTransient()
                && (!options.enableAnonymousUser || MLUser.getCurrentUser() != null));
    }

    protected static void setMetaData(Context context, Bundle metaData) {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
    }

    protected static void waitFor(BooleanSupplier done) {
        // Polls every 5 ms for up to 20 s. Each round runs the main looper's queued tasks, and the
        // SDK's callbacks only run there.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the reference is set and returns its value. */
    protected static <T> T await(AtomicReference<T> ref) {
        // Null means "not yet", so callbacks must store non-null values. The tests wrap results in
        // arrays or markers for that reason.
        waitFor(() -> ref.get() != null);
        return ref.get();
    }
}
