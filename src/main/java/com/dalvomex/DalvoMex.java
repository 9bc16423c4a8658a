/*
 * Holds the SDK's process-wide state in static fields and sets it up through initialize.
 * initialize resolves credentials, region and feature flags from an Options object, falling back
 * to manifest metadata, and stores them in statics. It then installs TLS defaults, derives the API
 * URLs from the region and starts the worker thread. Push, cloud config, marketing, anonymous
 * login, session tracking and crash handling are wired in as the options select. Getters that
 * touch files or options go through checkContext, so they throw until initialize has stored the
 * application context. Directory helpers lock MUTEX, and a cached application id file causes local
 * data to be wiped when the id changes.
 */
package com.dalvomex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.internal.SessionCallback;
import com.dalvomex.utils.FileHandle;
import com.dalvomex.utils.FileHandles;
import com.dalvomex.utils.ManifestInfo;
import com.dalvomex.utils.PreferencesUtils;
import com.dalvomex.utils.Validator;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DalvoMex Holder.
 */
@SuppressWarnings("JavaDoc")
public class DalvoMex {
    public static final String TAG = "ML[DalvoMex]";
    public static final String LIBRARY_NAME = "DalvoMex";
    public static final String SHORT_LIBRARY_NAME = "ML";
    /**
     * Manifest metadata keys read by initialize(Context) and checkOptions when credentials are not
     * supplied in Options.
     */
    private static final String METADATA_APPLICATION_ID = "com.dalvomex.APPLICATION_ID";
    @Deprecated
    private static final String METADATA_CLIENT_KEY = "com.dalvomex.CLIENT_KEY";
    private static final String METADATA_REST_API_KEY = "com.dalvomex.REST_API_KEY";
    /**
     * Of these ml_ keys, only METADATA_REGION and METADATA_MARKETING are read in this class, by
     * checkOptions.
     */
    public static final String METADATA_REGION = "ml_region";
    public static final String METADATA_PUSH_TYPE = "ml_push";
    public static final String METADATA_PUSH_HEARTBEAT = "ml_push_heartbeat";
    public static final String METADATA_MARKETING = "ml_marketing";
    public static final String METADATA_CHANNEL = "ml_channel";
    /**
     * The numeric values match android.util.Log priorities from VERBOSE (2) to ERROR (6).
     * LOG_LEVEL_NONE sits above every one of them.
     */
    public static final int LOG_LEVEL_VERBOSE = 2;
    public static final int LOG_LEVEL_DEBUG = 3;
    public static final int LOG_LEVEL_INFO = 4;
    public static final int LOG_LEVEL_WARNING = 5;
    public static final int LOG_LEVEL_ERROR = 6;
    public static final int LOG_LEVEL_NONE = Integer.MAX_VALUE;
    /**
     * MaxLeap服务器国家地区选择，用来连接网络，请慎重选择
     */
    public static final String REGION_CN = "CN", REGION_US = "US";
    /**
     * Defaults to MLPushBroadcastReceiver's class name until setPushBroadCastName replaces it.
     */
    static String pushBroadCastName = MLPushBroadcastReceiver.class.getName();
    /**
     * Values for Options.autoTrackStrategy. initialize only distinguishes AUTO_TRACK_DISABLE from
     * the other two.
     */
    public static final int AUTO_TRACK_SESSION_AND_PAGEVIEW = 1;
    public static final int AUTO_TRACK_SESSION = 2;
    public static final int AUTO_TRACK_DISABLE = 3;
    /**
     * registCount is checked against this before it is incremented, so a failing anonymous login
     * is tried four times in all: the first attempt plus three retries.
     */
    public static final int ANONYMOUSUSER_RETRY = 3;

    static String sApplicationId;
    /**
     * Created when the class loads but started only by the first initialize call.
     */
    static WorkerThread workerThread = new WorkerThread("MLRestWorker");
    static CloudDataService cloudDataService = new CloudDataService();
    static SessionCallback sSessionCallback;
    static String SDK_VERSION = "1.3.4";
    static Options sOptions;
    private final static Object sScheduleExecutorLock = new Object();
    /**
     * These start on the US hosts and are overwritten by setServerRegion.
     */
    static String serverUrl = Constants.US_SERVER_URL;
    static String fileServerUrl = Constants.US_FILE_SERVER_URL;
    static String analyticsUrl = Constants.US_ANALYTICS_URL;
    /**
     * Each of these is derived from the region URLs only while it is still null. Once set, it
     * keeps the region of the first initialize.
     */
    static String restApiUrl;
    static String fileApiUrl;
    static String analyticsApiUrl;
    static String trackEventApiUrl;
    static boolean isDalvomexPushOpen;
    private static Context sApplicationContext;
    private static String sClientKey;
    /**
     * Created lazily by getScheduledExecutor under sScheduleExecutorLock. That lock is separate
     * from MUTEX.
     */
    private static ScheduledExecutorService sScheduledExecutor;
    /**
     * Defaults to LOG_LEVEL_NONE, so nothing is logged until setLogLevel is called.
     */
    private static int sLogLevel = LOG_LEVEL_NONE;
    /**
     * Guards the application id check and the directory helpers. Java monitors are reentrant, so
     * getSubFileDir can call getSDKDir while already holding it.
     */
    private static final Object MUTEX = new Object();
    /**
     * Hosts listed here are refused by the verifier from createHostnameVerifier. With the array
     * empty, every non-empty host is passed on to the captured default verifier.
     */
    private static String[] VERIFY_HOST_NAME_ARRAY = {};
    /**
     * Retry counter shared by every registerAnonymousUser call. It is reset to 0 only when retries
     * are given up.
     */
    private static int registCount = 0;

    /**
     * A null argument is ignored and the previous receiver name is kept.
     */
    public static void setPushBroadCastName(Class<? extends MLPushBroadcastReceiver> pushBroadCastName) {
        if (pushBroadCastName != null) {
            DalvoMex.pushBroadCastName = pushBroadCastName.getName();
        }
    }

    private DalvoMex() {
        // not called
    }

    /**
     * Keeps the application context rather than the given one, so an Activity passed here is not
     * retained.
     */
    static void setContext(Context context) {
        sApplicationContext = context.getApplicationContext();
    }

    static void setOptions(Options options) {
        DalvoMex.sOptions = options;
    }

    /**
     * Matching is case-insensitive, so "cn" selects the CN hosts. Any value other than null, US or
     * CN throws IllegalArgumentException before any URL is changed. Through initialize a null
     * region never reaches here, because checkOptions replaces it with REGION_CN.
     */
    private static void setServerRegion(String region) {
        if (region == null || REGION_US.equalsIgnoreCase(region)) {
            serverUrl = Constants.US_SERVER_URL;
            fileServerUrl = Constants.US_FILE_SERVER_URL;
            analyticsUrl = Constants.US_ANALYTICS_URL;
        } else if (REGION_CN.equalsIgnoreCase(region)) {
            serverUrl = Constants.CN_SERVER_URL;
            fileServerUrl = Constants.CN_FILE_SERVER_URL;
            analyticsUrl = Constants.CN_ANALYTICS_URL;
        } else {
            throw new IllegalArgumentException("Specified region is not available.");
        }
        // Example: with region CN and all four URLs null, restApiUrl becomes the CN server URL
        // followed by "/2.0". A later call with region US changes serverUrl but leaves this value
        // on CN.
        if (restApiUrl == null) {
            restApiUrl = serverUrl + "/" + Constants.VERSION;
        }
        if (fileApiUrl == null) {
            fileApiUrl = fileServerUrl + "/" + Constants.VERSION;
        }
        if (analyticsApiUrl == null) {
            // The analytics and track-event URLs share analyticsUrl and differ only in the path
            // after the version.
            analyticsApiUrl = analyticsUrl + "/" + Constants.VERSION + "/ana/at";
        }
        if (trackEventApiUrl == null) {
            trackEventApiUrl = analyticsUrl + "/" + Constants.VERSION + "/track/event";
        }

    }

    /**
     * 初始化Sdk。读取manifests中的applicationID/clientKey/restApiKey
     *
     * @param context
     */
    public static void initialize(Context context) {
        // Checks the manifest up front so that a missing app id or key gives its specific
        // exception. It then passes an empty Options, which checkOptions fills from the same
        // metadata.
        Bundle bundle = ManifestInfo.getApplicationMetaData(context.getApplicationContext());
        if (bundle == null) {
            throw new RuntimeException("Can't get DalvoMex Meta Data from AndroidManifest.xml.");
        }
        String applicationId = bundle.getString(METADATA_APPLICATION_ID);
        String clientKey = bundle.getString(METADATA_CLIENT_KEY);
        String restApiKey = bundle.getString(METADATA_REST_API_KEY);
        if (applicationId == null) {
            throw MLExceptionHandler.appIdNotSetUp();
        }
        // Either key alone is enough. Only when both are absent does this throw.
        if (clientKey == null && restApiKey == null) {
            throw MLExceptionHandler.clientKeyNotSetUp();
        }
        initialize(context, new Options());
    }

    /**
     * Fills the caller's Options in place. applicationID wins over appId and restAPIKey over
     * clientKey. The manifest is read only for values that are still missing. If the region is
     * unset in both places it defaults to REGION_CN. The method throws if an id or a key is still
     * missing at the end.
     */
    private static void checkOptions(Context context, Options options) {
        String applicationId = options.applicationID == null ? options.appId : options.applicationID;
        if (applicationId == null) {
            Bundle bundle = ManifestInfo.getApplicationMetaData(context.getApplicationContext());
            if (bundle != null) {
                if (bundle.containsKey(METADATA_APPLICATION_ID)) {
                    options.applicationID = bundle.getString(METADATA_APPLICATION_ID);
                }
                applicationId = options.applicationID == null ? options.appId : options.applicationID;
            }
        }
        // If the manifest holds both keys, both fields are filled and the recomputation below
        // prefers restAPIKey.
        String clientKey = options.restAPIKey == null ? options.clientKey : options.restAPIKey;
        if (clientKey == null) {
            Bundle bundle = ManifestInfo.getApplicationMetaData(context.getApplicationContext());
            if (bundle != null) {
                if (bundle.containsKey(METADATA_CLIENT_KEY)) {
                    options.clientKey = bundle.getString(METADATA_CLIENT_KEY);
                }
                if (bundle.containsKey(METADATA_REST_API_KEY)) {
                    options.restAPIKey = bundle.getString(METADATA_REST_API_KEY);
                }
                clientKey = options.restAPIKey == null ? options.clientKey : options.restAPIKey;
            }
        }

        if (options.serverRegion == null) {
            Bundle bundle = ManifestInfo.getApplicationMetaData(context.getApplicationContext());
            if (bundle != null && bundle.containsKey(METADATA_REGION)) {
                options.serverRegion = bundle.getString(METADATA_REGION);
            }
            if (options.serverRegion == null) {
                options.serverRegion = REGION_CN;
            }
        }

        // Only a false flag is looked up in the manifest, so true in Options is never overridden
        // by the manifest.
        if (!options.marketingEnable) {
            Bundle bundle = ManifestInfo.getApplicationMetaData(context.getApplicationContext());
            if (bundle != null && bundle.containsKey(METADATA_MARKETING)) {
                options.marketingEnable = bundle.getBoolean(METADATA_MARKETING, false);
            }
        }

        Validator.assertNotNull(applicationId, "applicationID", false);
        Validator.assertNotNull(clientKey, "restAPIKey", false);
    }

    /**
     * 初始化sdk。
     *
     * @param context
     * @param options
     */
    public static void initialize(Context context, Options options) {
        // Both arguments must be non-null. The checks run before checkOptions dereferences them.
        Validator.assertNotNull(context, "Context", false);
        Validator.assertNotNull(options, "Options", false);

        // Must run first, so that sApplicationId and sClientKey below come out non-null.
        checkOptions(context, options);
        // Installs a TLS socket factory and hostname verifier as process-wide HttpsURLConnection
        // defaults, unless enableSSLConfig is false.
        if (options.enableSSLConfig) {
            disableChecks();
        }

        showWelcomeMessage();

        // Set before checkCacheApplicationId, which reaches checkContext through getSDKDir and
        // would throw without it.
        sApplicationContext = context.getApplicationContext();

        // Stores the caller's own object, not a copy, so later edits to it and the writes in
        // openDalvomexPush and closeDalvomexPush are shared with the caller. getOptions hands out
        // copies instead.
        sOptions = options;
        sApplicationId = options.applicationID == null ? options.appId : options.applicationID;
        sClientKey = options.restAPIKey == null ? options.clientKey : options.restAPIKey;
        // Relies on sApplicationId and sApplicationContext being assigned just above. It may wipe
        // local data before anything below reads it.
        checkCacheApplicationId();

        // Repeats the installation done by disableChecks when enableSSLConfig is true. The
        // verifier created here captures, and so wraps, the one installed a moment earlier.
        checkSSLConfig();
        // Throws IllegalArgumentException on an unknown region, after the context, options and id
        // file have already been written.
        setServerRegion(options.serverRegion);

        // Guards against starting the thread twice on a repeated initialize, since Thread.start
        // throws on a running thread.
        if (!workerThread.isAlive()) {
            workerThread.start();
            workerThread.prepare();
        }
        // Replaced on every initialize and bound to the main looper, so marketing messages are
        // handled on the UI thread.
        MLMarketing.marketingHandler = new MarketingHandler(Looper.getMainLooper());
        MLObject.registerMLSubclasses();
        MLFieldOperations.registerDefaultDecoders();

        MLLog.d(TAG, "dalvomex push is open:" + options.enableDalvomexPush);
        // With push enabled a push server is selected; otherwise the installation is only
        // registered.
        if (options.enableDalvomexPush) {
            PushRoute.selectPushServer(context);
        } else {
            PushRoute.registerInstallation();
        }

        // Runs after the worker thread is started, since refreshCloudConfig starts a background
        // fetch.
        if (options.refreshConfigWhenAppCreated) {
            refreshCloudConfig();
        }
        if (options.marketingEnable) {
            MLMarketing.initialize(context);
        }

        if (options.enableAnonymousUser) {
            registerAnonymousUser();
        }

        // Replaced on every initialize. It reads DalvoMex.sOptions at callback time, not the
        // options passed to this call.
        sSessionCallback = new SessionCallback() {
            @Override
            public void onSessionStart(boolean reset) {
                if (DalvoMex.sOptions.marketingEnable) {
                    if (reset) {
                        MLMarketing.triggerSessionStart();
                    } else {
                        MLMarketing.fetchNewCampaignList();
                    }
                }
            }
        };
        // A session strategy starts sessions as activities come to the foreground.
        if (options.autoTrackStrategy != AUTO_TRACK_DISABLE) {
            ((Application) sApplicationContext).registerActivityLifecycleCallbacks(new SessionTracker());
        }

        if (options.enableUncaughtException) {
            MLAppExceptionHandler.catchDefException(sApplicationContext);
        }
    }

    public static boolean isDalvomexPushOpen() {
        return isDalvomexPushOpen;
    }

    /**
     * 开启push推送。
     *
     * @param context
     */
    public static void openDalvomexPush(Context context) {
        // Does nothing before initialize has set the context. isDalvomexPushOpen is read here but
        // not assigned in this class.
        if (!isDalvomexPushOpen && sApplicationContext != null) {
            // Writes to sOptions, which is the Options object the caller passed to initialize.
            sOptions.enableDalvomexPush = true;
            PushRoute.selectPushServer(context);
        }
    }

    /**
     * Acts only when the push flag is set and initialize has run; otherwise it does nothing.
     */
    public static void closeDalvomexPush(Context context) {
        if (isDalvomexPushOpen && sApplicationContext != null) {
            sOptions.enableDalvomexPush = false;
            MLPushService.stopService(context);
        }
    }

    /**
     * Does nothing when enableSSLConfig is false. Any failure from getInstance or init is printed
     * and swallowed, leaving the existing HttpsURLConnection defaults in place.
     */
    static void checkSSLConfig() {
        if (!sOptions.enableSSLConfig) {
            return;
        }
        SSLContext sc;
        try {
            sc = SSLContext.getInstance("TLS");
            // platform default trust managers
            sc.init(null, null, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(createHostnameVerifier());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same body as checkSSLConfig without the flag check. initialize applies the flag before
     * calling it.
     */
    static void disableChecks() {
        SSLContext sc;
        try {
            sc = SSLContext.getInstance("TLS");
            // platform default trust managers
            sc.init(null, null, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(createHostnameVerifier());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Captures whatever default verifier is installed at creation time. The returned verifier
     * refuses a null or empty host and refuses any host in VERIFY_HOST_NAME_ARRAY; otherwise it
     * returns the captured verifier's answer.
     */
    private static final HostnameVerifier createHostnameVerifier() {
        final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        return new HostnameVerifier() {

            @Override
            public boolean verify(String host, SSLSession session) {
                if (TextUtils.isEmpty(host)) {
                    return false;
                }
                return !Arrays.asList(VERIFY_HOST_NAME_ARRAY).contains(host)
                        && defaultVerifier.verify(host, session);
            }
        };
    }

    /**
     * Logs in anonymously only when there is no current user. Each failed attempt is retried after
     * 5000 ms on the worker thread's main handler. Trace: failures at registCount 0, 1 and 2
     * schedule retries and raise it to 3; the fourth failure sees 3 >= 3, cancels and resets it to
     * 0.
     */
    private static void registerAnonymousUser() {
        if (MLUser.getCurrentUser() == null) {
            MLAnonymousUtils.loginInBackground(new LogInCallback() {
                @Override
                public void done(MLUser user, MLException error) {
                    // A failure is ignored when a user has appeared meanwhile. USER_IS_NOT_ACTIVITY
                    // stops retrying without touching the counter.
                    if (error != null && MLUser.getCurrentUser() == null) {
                        if (error != null && MLException.USER_IS_NOT_ACTIVITY == error.getCode()) {
                            MLLog.i("registerAnonymousUser fail! = " + registCount + "errorCode:" + error.getCode() + "errorMsg:" + error.getMessage());
                        } else if (registCount >= ANONYMOUSUSER_RETRY) {
                            MLLog.i("registerAnonymousUser cancel! = " + registCount);
                            registCount = 0;
                        } else {
                            MLLog.i("registerAnonymousUser retry! = " + registCount);
                            registCount++;
                            // The retry calls registerAnonymousUser again, so it re-checks for a
                            // current user before logging in.
                            workerThread.getMainHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    registerAnonymousUser();
                                }
                            }, 5000L);
                        }
                    } else {
                        MLLog.i("registerAnonymousUser success! = " + registCount);
                    }
                }
            });
        } else {
            MLLog.i("MLUser not null ");
        }
    }

    /**
     * Always uses REGION_CN and fills only the deprecated fields. restAPIKey stays null, so
     * clientKey is used as the key.
     */
    public static void initialize(Context context, String applicationId, String clientKey) {
        Options options = new Options();
        options.appId = applicationId;
        options.clientKey = clientKey;
        options.serverRegion = REGION_CN;
        initialize(context, options);
    }

    /**
     * A null serverRegion is resolved by checkOptions from the manifest, or else to REGION_CN.
     */
    public static void initialize(Context context, String applicationId, String clientKey, String serverRegion) {
        Options options = new Options();
        options.appId = applicationId;
        options.clientKey = clientKey;
        options.serverRegion = serverRegion;
        initialize(context, options);
    }

    /**
     * Wipes local data when the stored id differs from the current one, then always writes the
     * current id. On first run the file is absent and nothing is wiped. Example: stored "A",
     * current "B" leads to deleteLocalData, and then "B" is written.
     */
    private static void checkCacheApplicationId() {
        synchronized (MUTEX) {
            FileHandle tmpFile = getApplicationIdHandle();
            if (tmpFile.exist()) {
                String applicationId = tmpFile.tryReadString();
                if (!sApplicationId.equals(applicationId)) {
                    deleteLocalData();
                }
            }
            // Must follow deleteLocalData, which clears the SDK directory that holds this file.
            tmpFile.tryWriteString(sApplicationId);
        }
    }

    /**
     * The file sits inside the private SDK directory, so deleteLocalData removes it along with
     * everything else.
     */
    static FileHandle getApplicationIdHandle() {
        return FileHandles.absolute(getSDKDir(), "applicationId");
    }

    /**
     * Needs the context set, since getSDKDir and getSDKCacheDir call checkContext. Clears both
     * directories' children, the installation id and the "DalvoMexConfig" preferences.
     */
    static void deleteLocalData() {
        getSDKDir().deleteChildren();
        getSDKCacheDir().deleteChildren();

        MLInstallation.deleteInvalidInstallationId();

        PreferencesUtils.clear(sApplicationContext, getPreferencesName());
    }

    /**
     * Clears cached config both on disk and in memory only after an app version change. The
     * background fetch runs on every call.
     */
    private static void refreshCloudConfig() {
        if (isUpdate(sApplicationContext)) {
            MLCloudConfig.clearDisk();
            MLCloudConfig.clearInMemory();
        }
        MLCloudConfigManager.getInBackground();
    }

    /**
     * A transient installation or an empty manifest version counts as no update. Otherwise any
     * difference counts: cached "1.0" against manifest "1.1" gives true, and a null cached version
     * also gives true.
     */
    private static boolean isUpdate(Context context) {
        MLInstallation installation = MLInstallation.getCurrentInstallation();
        if (installation.isTransient()) {
            return false;
        }

        String version = ManifestInfo.getAppVersion(context);
        String cachedVersion = installation.getAppVersion();
        return !(TextUtils.isEmpty(version) || version.equals(cachedVersion));
    }

    public static void checkSDKConnection() {
        // Builds a reference with a fixed class name and id for the fetch below, and only the
        // error code of that fetch is examined.
        MLObject testObj = MLObject.createWithoutData("testTable", "123");
        MLDataManager.fetchInBackground(testObj, new GetCallback<MLObject>() {
            @Override
            public void done(MLObject object, MLException e) {
                // Fetches a fixed object id. INVALID_OBJECT_ID is taken as proof that the
                // credentials were accepted, and any other result, including success, is reported
                // as a credential problem.
                if (e != null && e.getCode() == MLException.INVALID_OBJECT_ID) {
                    Log.d("DalvoMex", "SDK 成功连接到你的云端应用！");
                } else {
                    Log.d("DalvoMex", "应用访问凭证不正确，请检查ApplicationID和RestAPIKey配置是否正确!");
                }
            }
        });
    }

    /**
     * 获取当前的logLevel。
     *
     * @return the current SDK's logLevel.
     */
    public static int getLogLevel() {
        return sLogLevel;
    }

    /**
     * 设置SDK的logLevel。默认的logLevel是LOG_LEVEL_NONE。
     * 非debug编译请设置{DalvoMex.LOG_LEVEL_NONE}
     *
     * @param logLevel the current SDK's logLevel.
     */
    public static void setLogLevel(int logLevel) {
        // Any int is accepted without a range check.
        DalvoMex.sLogLevel = logLevel;
    }

    /**
     * 是否是有效的值类型。
     *
     * @param value 接受的值类型
     * @return 是否是MaxLaep支持的数据类型
     */
    static boolean isValidType(Object value) {
        // null is rejected, because instanceof is false for null and null is not JSONObject.NULL.
        // Lists and maps are accepted without checking their elements.
        return value instanceof JSONObject || value instanceof JSONArray
                || value instanceof String
                || value instanceof Number
                || value instanceof Boolean
                || value == JSONObject.NULL
                || value instanceof MLObject
                || value instanceof MLFile
                || value instanceof MLGeoPoint
                || value instanceof Date
                || value instanceof byte[]
                || value instanceof List
                || value instanceof Map
                || value instanceof MLRelation;
    }

    /**
     * A subset of the valid types. MLGeoPoint counts as a container, while MLObject, MLFile and
     * Date do not.
     */
    static boolean isContainerObject(Object value) {
        return value instanceof JSONObject || value instanceof JSONArray
                || value instanceof MLGeoPoint
                || value instanceof List
                || value instanceof Map;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Getter
    ///////////////////////////////////////////////////////////////////////////

    /**
     * 获取应用上下文。
     *
     * @return the Context of ApplicationContext
     */
    public static Context getApplicationContext() {
        // Returns null until initialize or setContext has run.
        return sApplicationContext;
    }

    /**
     * Both credentials are null until initialize has run checkOptions and stored them.
     */
    static String getApplicationId() {
        return sApplicationId;
    }

    static String getClientKey() {
        return sClientKey;
    }

    /**
     * Returns the app-private "DalvoMex" directory, which the platform creates if absent. Throws if
     * initialize has not set the context.
     */
    static FileHandle getSDKDir() {
        synchronized (MUTEX) {
            checkContext();
            // getDir creates the directory if it is absent, so no mkDirs call is needed here,
            // unlike in getSDKCacheDir.
            return FileHandles.synchronizedHandle(FileHandles.absolute(sApplicationContext.getDir(LIBRARY_NAME,
                    Context.MODE_PRIVATE)));
        }
    }

    /**
     * Locks MUTEX, as getSubCacheDir does, and creates the cache subdirectory on each call.
     */
    static FileHandle getSDKCacheDir() {
        synchronized (MUTEX) {
            checkContext();
            FileHandle tmpFile = FileHandles.absolute(new File(sApplicationContext.getCacheDir(), LIBRARY_NAME));
            tmpFile.mkDirs();
            return FileHandles.synchronizedHandle(tmpFile);
        }
    }

    /**
     * Creates the named path under the SDK directory. The returned handle is not wrapped with
     * synchronizedHandle, unlike the directory it sits in.
     */
    static FileHandle getSubFileDir(String path) {
        synchronized (MUTEX) {
            FileHandle file = FileHandles.absolute(getSDKDir(), path);
            file.mkDirs();
            return file;
        }
    }

    static FileHandle getSubCacheDir(String path) {
        synchronized (MUTEX) {
            FileHandle file = FileHandles.absolute(getSDKCacheDir(), path);
            file.mkDirs();
            return file;
        }
    }

    /**
     * Called by every getter that touches files or options, so each of them throws the same
     * exception before initialize.
     */
    static void checkContext() {
        if (sApplicationContext == null) {
            throw MLExceptionHandler.contextNotInit();
        }
    }

    /**
     * Returns a copy, so a caller's edits do not reach the live sOptions. It throws before
     * initialize.
     */
    public static Options getOptions() {
        checkContext();
        return sOptions.copy();
    }

    /**
     * Creates a pool with one core thread on first use and returns the same instance afterwards.
     * Nothing in this class shuts it down.
     */
    static ScheduledExecutorService getScheduledExecutor() {
        synchronized (sScheduleExecutorLock) {
            if (sScheduledExecutor == null) {
                sScheduledExecutor = Executors.newScheduledThreadPool(1);
            }
            return sScheduledExecutor;
        }
    }

    /**
     * null until the first initialize has set the region.
     */
    public static String getRestApiUrl() {
        return restApiUrl;
    }

    private static void showWelcomeMessage() {
        MLLog.i("Welcome to \n"
                + ".___  ___.      ___      ___   ___  __       _______     ___      .______   \n"
                + "|   \\/   |     /   \\     \\  \\ /  / |  |     |   ____|   /   \\     |   _  \\  \n"
                + "|  \\  /  |    /  ^  \\     \\  V  /  |  |     |  |__     /  ^  \\    |  |_)  | \n"
                + "|  |\\/|  |   /  /_\\  \\     >   <   |  |     |   __|   /  /_\\  \\   |   ___/  \n"
                + "|  |  |  |  /  _____  \\   /  .  \\  |  `----.|  |____ /  _____  \\  |  |      \n"
                + "|__|  |__| /__/     \\__\\ /__/ \\__\\ |_______||_______/__/     \\__\\ |__|      ");
    }

    /**
     * Always "DalvoMexConfig". Changing it orphans existing preferences, and deleteLocalData would
     * no longer clear them.
     */
    static String getPreferencesName() {
        return "DalvoMexConfig";
    }

    interface Constants {
        String US_SERVER_URL = "https://api.dalvomex.com";
        String US_ANALYTICS_URL = "https://ana.dalvomex.com";
        String US_FILE_SERVER_URL = "https://cs.dalvomex.com";
        String CN_SERVER_URL = "https://api.dalvomex.cn";
        String CN_ANALYTICS_URL = "https://ana.dalvomex.cn";
        String CN_FILE_SERVER_URL = "https://cs.dalvomex.cn";

        /**
         * Appended after a "/" to every derived API URL, giving paths such as "/2.0/track/event".
         */
        String VERSION = "2.0";
        int MAX_LIMIT = 1000;
        int MAX_BATCH_COUNT = 50;
        /**
         * 5 * 1024 * 1024 = 5,242,880 bytes; the query cache limit below is 2,097,152 bytes.
         */
        int MAX_ANALYTICS_CACHE_BYTES = 5 * 1024 * 1024;
        int MAX_ANALYTICS_CACHE_FILES = 500;
        int MAX_QUERY_CACHE_BYTES = 2 * 1024 * 1024;
        int MAX_QUERY_CACHE_FILES = 1000;
        /**
         * 100 * 1024 * 1024 = 104,857,600 bytes.
         */
        int MAX_MLFILE_BYTES = 100 * 1024 * 1024;

        /**
         * Milliseconds: 15,000 ms is 15 seconds.
         */
        int DEFAULT_TIME_OUT = 15 * 1000;
        int DEFAULT_RETRY_TIMES = 4;
        /**
         * Milliseconds. SessionTracker compares it, through Options.sessionContinueTime, against
         * the time the app spent in the background.
         */
        int DEFAULT_SESSION_CONTINUE_TIME = 30 * 1000;
    }

    /**
     * Calls sSessionCallback when the app comes to the foreground: a reset session the first time
     * and after more than sessionContinueTime in the background, a continued one after a quicker
     * return.
     */
    private static class SessionTracker implements Application.ActivityLifecycleCallbacks {
        /**
         * started counts activities started but not yet stopped. stoppedAt is -1 until the app
         * first goes to the background. Android starts the next activity before stopping the
         * previous one, so switching screens keeps the count above zero.
         */
        private int started;
        private long stoppedAt = -1;

        @Override
        public void onActivityStarted(Activity activity) {
            // Post-increment compares the old value, so only the 0-to-1 transition reports a
            // session start.
            if (started++ == 0) {
                // Example with the default 30,000 ms: stopped at 100,000 and restarted at 125,000
                // gives a gap of 25,000, so reset is false; restarted at 140,000 gives 40,000, so
                // reset is true.
                sSessionCallback.onSessionStart(stoppedAt < 0
                        || SystemClock.elapsedRealtime() - stoppedAt > sOptions.sessionContinueTime);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Pre-decrement records the time only when the last started activity stops.
            if (--started == 0) {
                stoppedAt = SystemClock.elapsedRealtime();
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    /**
     * Provides options to the SDK
     */
    public static class Options {
        /**
         * Deprecated alias. It is used only when applicationID is null.
         */
        @Deprecated
        public String appId;
        /**
         * App ID，在编译时提供给SDK的appID，如果不提供则从manifest.xml中获取metadata字段：{@link DalvoMex#METADATA_APPLICATION_ID}
         */
        public String applicationID;
        /**
         * Deprecated alias. It is used only when restAPIKey is null.
         */
        @Deprecated
        public String clientKey;
        /**
         * client key的别名，RestfulApiKey。如果同时提供了clientKey和restAPIKey，则以restAPIKey为准；
         * 如果都不提供，则从manifest.xml中获取metadata字段：{@link DalvoMex#METADATA_REST_API_KEY}
         */
        public String restAPIKey;
        /**
         * SDK的网络超时时间，默认：{@link Constants#DEFAULT_TIME_OUT}
         */
        public int apiTimeout = Constants.DEFAULT_TIME_OUT;
        /**
         * SDK的网络重试次数，默认：{@link Constants#DEFAULT_RETRY_TIMES}
         */
        public int retryTimes = Constants.DEFAULT_RETRY_TIMES;
        /**
         * 是否开启数据统计服务，默认开启
         */
        public boolean analyticsEnable = true;
        /**
         * 自动统计策略，默认：{@link DalvoMex#AUTO_TRACK_DISABLE}
         */
        public int autoTrackStrategy = AUTO_TRACK_DISABLE;
        /**
         * sessionContinueTime：前一次操作之后这段时间内如果没有应用操作，则认为会话结束。
         */
        public long sessionContinueTime = Constants.DEFAULT_SESSION_CONTINUE_TIME;

        /**
         * 自动提交MLMarketing的内容的开关
         */
        public boolean marketingEnable = false;
        /**
         * 是否重新获取config文件
         */
        public boolean refreshConfigWhenAppCreated = true;
        /**
         * 设置地区
         */
        public String serverRegion;
        /**
         * 是否开启匿名用户服务
         */
        public boolean enableAnonymousUser = true;
        /**
         * whether enable dalvomexPush service
         */
        public boolean enableDalvomexPush = true;

        /**
         * whether apply the SDK's SSL configuration
         */
        public boolean enableSSLConfig = true;

        /**
         * whether enable UncaughtException handler
         */
        public boolean enableUncaughtException = false;


        /**
         * Copies all sixteen fields. A field added to Options must also be copied here, or
         * getOptions returns it at its default value.
         */
        private Options copy() {
            Options options = new Options();
            options.appId = this.appId;
            options.applicationID = this.applicationID;
            options.clientKey = this.clientKey;
            options.restAPIKey = this.restAPIKey;
            options.apiTimeout = this.apiTimeout;
            options.retryTimes = this.retryTimes;
            options.analyticsEnable = this.analyticsEnable;
            options.marketingEnable = this.marketingEnable;
            options.sessionContinueTime = this.sessionContinueTime;
            options.refreshConfigWhenAppCreated = this.refreshConfigWhenAppCreated;
            options.serverRegion = this.serverRegion;
            options.autoTrackStrategy = this.autoTrackStrategy;
            options.enableAnonymousUser = this.enableAnonymousUser;
            options.enableUncaughtException = this.enableUncaughtException;
            options.enableDalvomexPush=this.enableDalvomexPush;
            options.enableSSLConfig=this.enableSSLConfig;
            return options;
        }

    }
}
