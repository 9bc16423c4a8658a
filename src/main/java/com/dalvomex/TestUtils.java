/*
 * Switches the SDK between test environments by overwriting the static endpoint fields on
 * DalvoMex, and gives tests hooks into logging, cached users and installations, local storage,
 * cache stores and marketing state. Each environment method sets the REST, analytics, track-event
 * and file endpoints together, so later requests go to one matching set of hosts. These setters
 * change global state and take effect for requests built after the call.
 */
package com.dalvomex;

import com.dalvomex.internal.marketing.MarketingMessage;
import com.dalvomex.utils.FileHandles;

import java.io.File;

public final class TestUtils {

    public static final String BUILD_VERSION = "15102101";

    private static final String TAG = "ML[TestUtils]";

    private TestUtils() {
    }

    private static final String UAT_FILE_SERVER = "http://csuat.sdk-one.example/2.0";
    private static final String UAT_REST_SERVER = "http://apiuat.sdk-one.example/2.0";
    /**
     * The analytics and track-event endpoints are built by appending a path to the matching REST
     * base, so a different REST base moves both of them.
     */
    private static final String UAT_ANALYTICS_SERVER = UAT_REST_SERVER + "/analytics/at";

    private static final String DEV_FILE_SERVER = "http://csdev.sdk-one.example/2.0";
    private static final String DEV_REST_SERVER = "http://apidev.sdk-one.example/2.0";
    private static final String DEV_ANALYTICS_SERVER = DEV_REST_SERVER + "/analytics/at";

    private static final String DEV_TRACK_EVENT_SERVER = DEV_REST_SERVER + "/track/event";
    private static final String UAT_TRACK_EVENT_SERVER = UAT_REST_SERVER + "/track/event";

    private static final String CN_UAT_FILE_SERVER = "http://csuat.sdk-two.example/2.0";
    private static final String CN_UAT_REST_SERVER = "http://apiuat.sdk-two.example/2.0";
    private static final String CN_UAT_ANALYTICS_SERVER = CN_UAT_REST_SERVER + "/analytics/at";
    private static final String CN_UAT_TRACK_EVENT_SERVER = CN_UAT_REST_SERVER + "/track/event";

    private static final String CN_DEV_FILE_SERVER = "http://csdev.sdk-two.example/2.0";
    private static final String CN_DEV_REST_SERVER = "http://apidev.sdk-two.example/2.0";
    private static final String CN_DEV_ANALYTICS_SERVER = CN_DEV_REST_SERVER + "/analytics/at";

    private static final String CN_DEV_TRACK_EVENT_SERVER = CN_DEV_REST_SERVER + "/track/event";

    private static boolean sIsTest = false;

    public static void useDevEnv() {
        useRestServer(DEV_REST_SERVER);
        useAnalyticsServer(DEV_ANALYTICS_SERVER);
        useAnalyticsServer2(DEV_TRACK_EVENT_SERVER);
        useFileServer(DEV_FILE_SERVER);
    }

    public static void useUatEnv() {
        useRestServer(UAT_REST_SERVER);
        useAnalyticsServer(UAT_ANALYTICS_SERVER);
        useAnalyticsServer2(UAT_TRACK_EVENT_SERVER);
        useFileServer(UAT_FILE_SERVER);
    }

    public static void useCnUatEnv() {
        useRestServer(CN_UAT_REST_SERVER);
        useAnalyticsServer(CN_UAT_ANALYTICS_SERVER);
        useAnalyticsServer2(CN_UAT_TRACK_EVENT_SERVER);
        useFileServer(CN_UAT_FILE_SERVER);
    }

    public static void useCnDEVEnv() {
        useRestServer(CN_DEV_REST_SERVER);
        useAnalyticsServer(CN_DEV_ANALYTICS_SERVER);
        useAnalyticsServer2(CN_DEV_TRACK_EVENT_SERVER);
        useFileServer(CN_DEV_FILE_SERVER);
    }

    public static void useHttp() {
        useRestServer(DalvoMex.restApiUrl.replaceFirst("https", "http"));
        useAnalyticsServer(DalvoMex.analyticsApiUrl.replaceFirst("https", "http"));
        useFileServer(DalvoMex.fileApiUrl.replaceFirst("https", "http"));
    }

    public static void useRestServer(String restServer) {
        DalvoMex.restApiUrl = restServer;
    }

    public static void useAnalyticsServer(String analyticsServer) {
        DalvoMex.analyticsApiUrl = analyticsServer;
    }


    /**
     * Sets the track-event endpoint, not the field that useAnalyticsServer writes.
     */
    public static void useAnalyticsServer2(String analyticsServer) {
        DalvoMex.trackEventApiUrl = analyticsServer;
    }

    public static void useFileServer(String fileServer) {
        DalvoMex.fileApiUrl = fileServer;
    }

    public static void debug() {
        MLLog.DEBUG = true;
    }

    public static void clearCurrentUserFromMemory() {
        MLUser.clearCurrentUserFromMemory();
    }

    public static void clearCurrentInstallationFromMemory() {
        MLInstallation.clearCurrentInstallationFromMemory();
    }

    public static File getMLCacheDir(String sub) {
        return DalvoMex.getSubCacheDir(sub).getFile();
    }

    /**
     * Creates the directory and any missing parents before building the store; the second argument
     * is 2 * 1024 * 1024 = 2097152.
     */
    public static MLLocalCache getTestCacheStore(File cacheDir) {
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return new MLLocalCache(FileHandles.absolute(cacheDir), 2 * 1024 * 1024, 5);
    }

    /**
     * Drops the in-memory installation first, then deletes stored data through
     * DalvoMex.deleteLocalData.
     */
    public static void clearAllLocalData() {
        clearCurrentInstallationFromMemory();
        DalvoMex.deleteLocalData();
    }

    public static void setSDKVersion(String version) {
        DalvoMex.SDK_VERSION = version;
    }

    public static boolean isDebug() {
        return MLLog.DEBUG;
    }

    public static boolean isTest() {
        return sIsTest;
    }

    public static void displayMarketingMessage(MarketingMessage message) {
        MLMarketing.displayMessageForTest(message);
    }

    public static void clearMarketingHistory() {
        MLMarketing.clearForTest();
    }

    public static String getTestCampaignId() {
        return MLMarketing.getTargetCampaignIdForTest();
    }

    /**
     * Logs the message followed by the calling thread's name, at debug level through MLLog.
     */
    public static void printThreadName(String log) {
        MLLog.d(TAG, log + " " + Thread.currentThread().getName());
    }
}
