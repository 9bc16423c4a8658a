/*
 * Represents this device's _Installation object and keeps one shared current instance of it.
 * getCurrentInstallation returns the cached instance; otherwise it loads one from a JSON file in
 * the SDK directory or creates a new one filled with device details, then caches the result. The
 * installation id is mirrored in shared preferences and reconciled with the object after loading
 * from disk, fetching and saving. Before each save of the current instance, time zone, app version
 * and device fields are refreshed, and after the save the object is written back to disk. Channel
 * subscriptions are queued as add and remove operations on the channels key.
 */
package com.dalvomex;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.dalvomex.utils.DeviceInfo;
import com.dalvomex.utils.FileHandle;
import com.dalvomex.utils.FileHandles;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.ManifestInfo;
import com.dalvomex.utils.PreferencesUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

@MLClassName("_Installation")
public class MLInstallation extends MLObject {

    private static final String TAG = "ML[MLInstallation]";

    private static final String KEY_APP_IDENTIFIER = "appIdentifier";
    private static final String KEY_APP_NAME = "appName";
    private static final String KEY_APP_VERSION = "appVersion";
    private static final String KEY_CARRIER_NAME = "carrierName";
    private static final String KEY_DEVICE_ID = "deviceId";
    private static final String KEY_DEVICE_MODEL = "deviceModel";
    private static final String KEY_DEVICE_NAME = "deviceName";
    private static final String KEY_DEVICE_TOKEN = "deviceToken";
    private static final String KEY_DEVICE_TYPE = "deviceType";
    private static final String KEY_INSTALLATION_ID = "installationId";
    private static final String KEY_OS_VERSION = "osVersion";
    private static final String KEY_TIME_ZONE = "timeZone";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_LOCALE = "locale";
    private static final String KEY_MAC_ADDRESS = "mac";
    private static final String KEY_SDK_VERSION = "sdkVersion";
    static final String KEY_PUSH_TYPE = "pushType";

    static final String CHANNELS = "channels";

    static final String INSTALLATION_FILE_NAME = "currentInstallation";

    /**
     * isKeyMutable returns false for every key listed here; the list is a modifiable ArrayList, so
     * changing it at runtime changes that result. mac, deviceToken and pushType are not listed.
     */
    static final List<String> immutable_fields = new ArrayList<>(Arrays.asList(KEY_DEVICE_TYPE,
            KEY_INSTALLATION_ID, CHANNELS, KEY_TIME_ZONE,
            KEY_APP_IDENTIFIER, KEY_APP_NAME, KEY_APP_VERSION,
            KEY_DEVICE_MODEL, KEY_DEVICE_NAME, KEY_OS_VERSION, KEY_DEVICE_ID, KEY_LOCALE, KEY_LANGUAGE,
            KEY_SDK_VERSION, KEY_CARRIER_NAME));

    /**
     * Guards sCurrentInstallation as well as the installationId field and its preferences entry,
     * so the id is read, created and written under one lock.
     */
    private static final Object MUTEX_CURRENT_INSTALLATION = new Object();

    /**
     * Calls DalvoMex.checkContext before reading the package name; e.g. package com.example.app
     * gives ".install_com.example.app".
     */
    static String getHiddenInstallIdFileName() {
        DalvoMex.checkContext();
        return HIDDEN_INSTALLATION_ID_FILE_NAME_PREFIX + DalvoMex.getApplicationContext().getPackageName();
    }

    private static final String HIDDEN_INSTALLATION_ID_FILE_NAME_PREFIX = ".install_";

    private static MLInstallation sCurrentInstallation;

    private static String getHiddenInstallationFileName() {
        return ".currentInstallation_" + DalvoMex.getApplicationContext().getPackageName();
    }

    public static MLInstallation getCurrentInstallation() {
        return getCurrentInstallation(MLInstallation.class);
    }

    /**
     * Takes the class lock and then the instance's own mutex, so the id is not read while another
     * thread holds that mutex.
     */
    static synchronized String getCurrentInstallationId() {
        MLInstallation cur = getCurrentInstallation();

        synchronized (cur.mutex) {
            return cur.getInstallationId();
        }
    }

    static synchronized Date getCurrentInstallationCreatedAt() {
        MLInstallation cur = getCurrentInstallation();

        synchronized (cur.mutex) {
            return cur.getCreatedAt();
        }
    }

    static String getCurrentAnalyticsChannel() {
        MLInstallation cur = getCurrentInstallation();

        synchronized (cur.mutex) {
            return cur.getAnalyticsChannel();
        }
    }

    /**
     * Overridable source of the analytics channel; the default asks ManifestInfo.getChannel.
     */
    protected String getAnalyticsChannel() {
        return ManifestInfo.getChannel(DalvoMex.getApplicationContext());
    }

    /**
     * Only the read and the write of sCurrentInstallation hold MUTEX_CURRENT_INSTALLATION; disk
     * reading and object creation run outside it, and whichever call stores last sets the cached
     * instance. The cast of the disk object to T is unchecked, while clazz.cast on the cached path
     * throws ClassCastException if the cached instance is not a clazz.
     */
    public static <T extends MLInstallation> T getCurrentInstallation(Class<T> clazz) {
        T cur ;
        synchronized (MUTEX_CURRENT_INSTALLATION) {
            cur = (T) sCurrentInstallation;
        }
        if (cur != null) {
            return clazz.cast(cur);
        }

        // read installation from disk
        FileHandle file = FileHandles.absolute(DalvoMex.getSDKDir(), INSTALLATION_FILE_NAME);
        if (file.exist()) {
            JSONObject json = file.tryReadJSONObject();
            // An unreadable or empty file yields no object, and the code falls through to creating
            // a fresh installation.
            if (json != null && json.length() > 0) {
                MLObject obj = fromDiskJSON(json);
                if (obj != null) {
                    cur = (T) obj;
                }
            }
        }

        boolean isInDisk = false;
        if (cur == null) {
            if (clazz != null) {
                cur = MLObject.create(clazz);
            } else {
                cur = (T) MLObject.create(MLInstallation.class);
            }
            // A new object gets its device fields now; time zone and version fields are only added
            // by beforeSave.
            if (cur instanceof MLInstallation) {
                ((MLInstallation) cur).updateDeviceInfoIfNeeded();
            }
        } else {
            isInDisk = true;
        }

        // An object read from disk may carry an id that differs from the one in preferences;
        // maybeUpdateInstallationIdOnDisk settles that in the object's favour.
        if (isInDisk) {
            if (cur instanceof MLInstallation) {
                ((MLInstallation) cur).maybeUpdateInstallationIdOnDisk();
            }
        }

        synchronized (MUTEX_CURRENT_INSTALLATION) {
            sCurrentInstallation = cur;
        }

        return cur;
    }

    /**
     * The object's own id wins: with object id "A" and stored id "B", preferences become "A". If
     * the object has no id, nothing is written here, although getOrCreateCurrentInstallationId may
     * already have stored a new UUID.
     */
    private void maybeUpdateInstallationIdOnDisk() {

        String oldInstallationId = getInstallationId();
        String currentInstallationId = getOrCreateCurrentInstallationId();
        boolean isIDNullOrEmpty = (oldInstallationId == null || oldInstallationId.length() == 0);
        if (isIDNullOrEmpty || oldInstallationId.equals(currentInstallationId)) {
            return;
        }
        setCurrentInstallationId(oldInstallationId);
    }

    /**
     * Cached copy of the preferences id; it belongs to the instance but is read and written under
     * the static MUTEX_CURRENT_INSTALLATION.
     */
    private String installationId;

    /**
     * Loads the id lazily from preferences; if none is stored, it generates a UUID and persists
     * it, so later calls return the same id.
     */
    private String getOrCreateCurrentInstallationId() {
        synchronized (MUTEX_CURRENT_INSTALLATION) {
            if (installationId == null) {
                installationId = PreferencesUtils.getString(DalvoMex.getApplicationContext(),
                        DalvoMex.getPreferencesName(), KEY_INSTALLATION_ID, null);
            }

            if (installationId == null) {
                installationId = MLUtils.getUUID();
                setCurrentInstallationId(installationId);
            }

            return installationId;
        }
    }

    private void setCurrentInstallationId(final String currentInstallationId) {
        synchronized (MUTEX_CURRENT_INSTALLATION) {
            PreferencesUtils.putString(DalvoMex.getApplicationContext(), DalvoMex.getPreferencesName(),
                    KEY_INSTALLATION_ID, currentInstallationId);
            installationId = currentInstallationId;
        }
    }

    @Override
    void handleFetchResult(JSONObject jsonData) {
        super.handleFetchResult(jsonData);
        // Runs after the fetched data has been merged, so an id from the server overrides the
        // stored one.
        maybeUpdateInstallationIdOnDisk();
    }

    /**
     * Requires a non-empty objectId; the object is created from the JSON's className, and then the
     * whole JSON is merged into it.
     */
    private static MLObject fromDiskJSON(JSONObject json) {
        if (json == null) {
            return null;
        }

        String className = json.optString("className");
        if (className == null) {
            return null;
        }
        String objectId = json.optString("objectId");
        if (TextUtils.isEmpty(objectId)) {
            return null;
        }
        MLObject object = MLObject.createWithoutData(className, objectId);
        object.mergeFromDiskJSON(json);
        return object;
    }

    /**
     * Empty hook called last by updateInformationIfNeeded; a subclass can override it to refresh
     * extra fields before each save.
     */
    protected void updateOthers() {

    }

    /**
     * Removes the preferences id and the disk file but leaves sCurrentInstallation and the cached
     * installationId field as they are; clearCurrentInstallationFromMemory clears the former.
     */
    static synchronized void deleteInvalidInstallationId() {
        PreferencesUtils.remove(DalvoMex.getApplicationContext(), DalvoMex.getPreferencesName(), KEY_INSTALLATION_ID);
        FileHandles.absolute(DalvoMex.getSDKDir(), INSTALLATION_FILE_NAME).delete();
    }

    public static MLQuery<MLInstallation> getQuery() {
        return MLQuery.getQuery(MLInstallation.class);
    }

    public static void clearCurrentInstallationFromMemory() {
        synchronized (MUTEX_CURRENT_INSTALLATION) {
            sCurrentInstallation = null;
        }
    }

    /**
     * A null or empty value is ignored, so this method never clears pushType.
     */
    void setPushType(String pushType) {
        if (!TextUtils.isEmpty(pushType)) {
            internalPut(KEY_PUSH_TYPE, pushType);
        }
    }

    void useGCM() {
        // Writes only when the value would change, so repeated calls queue no redundant put.
        if (!has(KEY_PUSH_TYPE) || !getString(KEY_PUSH_TYPE).equals("gcm")) {
            setPushType("gcm");
        }
    }

    void useLPNS() {
        if (!has(KEY_PUSH_TYPE) || !getString(KEY_PUSH_TYPE).equals("lpns")) {
            setPushType("lpns");
        }
    }

    String getDeviceToken() {
        return getString(KEY_DEVICE_TOKEN);
    }

    /**
     * A null or empty token is ignored and leaves any stored token in place.
     */
    void setDeviceToken(String deviceToken) {
        if (!TextUtils.isEmpty(deviceToken)) {
            internalPut(KEY_DEVICE_TOKEN, deviceToken);
        }
    }

    private void updateInformationIfNeeded() {
        updateTimeZoneIfNeeded();
        updateVersionInfoIfNeeded();
        updateDeviceInfoIfNeeded();
        updateOthers();
    }

    @Override
    void setDefaultValues() {
        super.setDefaultValues();
    }

    @Override
    void beforeSave() {
        super.beforeSave();
        // Only the cached current instance is refreshed; other installation objects are saved with
        // their fields as set.
        if (isCurrentInstallation()) {
            updateInformationIfNeeded();
        }
    }

    private boolean isCurrentInstallation() {
        synchronized (MUTEX_CURRENT_INSTALLATION) {
            // Compares identity, not content, so a separately loaded copy never counts as current.
            return this == sCurrentInstallation;
        }
    }

    /**
     * deviceType and installationId are filled only when absent, so existing values are kept; the
     * other fields are rewritten whenever the device reports a different value. Those getters'
     * results are dereferenced with equals, so they must be non-null; only the MAC address may be
     * null, in which case the stored value is left as is.
     */
    private void updateDeviceInfoIfNeeded() {
        if (!has(KEY_DEVICE_TYPE)) {
            internalPut(KEY_DEVICE_TYPE, "android");
        }

        if (!has(KEY_INSTALLATION_ID)) {
            internalPut(KEY_INSTALLATION_ID, getOrCreateCurrentInstallationId());
        }

        String deviceModel = DeviceInfo.getDeviceModel();
        if (!deviceModel.equals(getString(KEY_DEVICE_MODEL))) {
            internalPut(KEY_DEVICE_MODEL, deviceModel);
        }

        String deviceId = DeviceInfo.getDeviceId(DalvoMex.getApplicationContext());
        if (!deviceId.equals(getString(KEY_DEVICE_ID))) {
            internalPut(KEY_DEVICE_ID, deviceId);
        }

        String osVer = DeviceInfo.getOSVersion();
        if (!osVer.equals(getString(KEY_OS_VERSION))) {
            internalPut(KEY_OS_VERSION, osVer);
        }

        String deviceName = DeviceInfo.getDeviceName();
        if (!deviceName.equals(getString(KEY_DEVICE_NAME))) {
            internalPut(KEY_DEVICE_NAME, deviceName);
        }

        String language = DeviceInfo.getLanguage();
        if (!language.equals(getString(KEY_LANGUAGE))) {
            internalPut(KEY_LANGUAGE, language);
        }

        String locale = DeviceInfo.getNational();
        if (!locale.equals(getString(KEY_LOCALE))) {
            internalPut(KEY_LOCALE, locale);
        }

        String carrierName = DeviceInfo.getCarrier(DalvoMex.getApplicationContext());
        if (!carrierName.equals(getString(KEY_CARRIER_NAME))) {
            internalPut(KEY_CARRIER_NAME, carrierName);
        }

        String macAddress = DeviceInfo.getMACAddress(DalvoMex.getApplicationContext());
        if (macAddress != null && !MLUtils.equals(macAddress, getString(KEY_MAC_ADDRESS))) {
            internalPut(KEY_MAC_ADDRESS, macAddress);
        }
    }

    /**
     * Returns false when the key is absent, so updateVersionInfoIfNeeded writes sdkVersion on any
     * object that lacks it.
     */
    boolean isMatchesVersion() {
        if (!has(KEY_SDK_VERSION)) {
            return false;
        }
        String sdkVersion = getString(KEY_SDK_VERSION);
        return DalvoMex.SDK_VERSION.equals(sdkVersion);
    }

    void subscribe(String channel) {
        internalAdd(CHANNELS, channel);
    }

    void subscribeAll(List<String> channels) {
        internalAddAll(CHANNELS, channels);
    }

    void unSubscribe(String channel) {
        // Wraps the single channel in a list, so both unsubscribe paths use the same remove
        // operation.
        internalRemoveAll(CHANNELS, Collections.singletonList(channel));
    }

    void unSubscribeAll(List<String> channels) {
        internalRemoveAll(CHANNELS, channels);
    }

    private void internalAdd(String key, Object value) {
        performOperation(key, new OperationAdd(Collections.singletonList(value)));
    }

    private void internalAddAll(String key, Collection<?> values) {
        performOperation(key, new OperationAdd(values));
    }

    private void internalRemoveAll(String key, Collection<?> values) {
        performOperation(key, new OperationRemove(values));
    }

    private void internalDelete(String key) {
        performOperation(key, OperationDelete.getInstance());
    }

    /**
     * If the package lookup throws NameNotFoundException, the app identifier, name and version are
     * all skipped, because their puts follow getApplicationInfo inside the try block; sdkVersion
     * is still updated.
     */
    private void updateVersionInfoIfNeeded() {
        String appIdentifier = null;
        CharSequence appName = null;
        String appVer = null;
        String sdkVer;

        PackageManager packageManager = DalvoMex.getApplicationContext().getPackageManager();
        appIdentifier = DalvoMex.getApplicationContext().getPackageName();

        try {
            appVer = ManifestInfo.getAppVersion(DalvoMex.getApplicationContext());
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(appIdentifier,
                    PackageManager.GET_META_DATA);
            appName = packageManager.getApplicationLabel(applicationInfo);
            if (appIdentifier != null && !appIdentifier.equals(getString(KEY_APP_IDENTIFIER))) {
                internalPut(KEY_APP_IDENTIFIER, appIdentifier);
            }

            if (appName != null && !appName.equals(getString(KEY_APP_NAME))) {
                internalPut(KEY_APP_NAME, appName);
            }
            if (appVer != null && !appVer.equals(getString(KEY_APP_VERSION))) {
                internalPut(KEY_APP_VERSION, appVer);
            }
        } catch (PackageManager.NameNotFoundException e) {
            MLLog.e(TAG, "cannot load PackageInfo");
        }

        sdkVer = DalvoMex.SDK_VERSION;
        if (!isMatchesVersion()) {
            internalPut(KEY_SDK_VERSION, sdkVer);
        }
    }

    String getAppVersion() {
        return getString(KEY_APP_VERSION);
    }

    private void updateTimeZoneIfNeeded() {
        String timeZoneName = TimeZone.getDefault().getID();
        // Only IDs with a slash after the first character, or exactly "GMT", are stored.
        // "America/New_York" has its slash at index 7 and is kept; "GMT+08:00" and "UTC" are
        // skipped and leave any earlier value in place.
        if (timeZoneName.indexOf('/') > 0 || timeZoneName.equals("GMT")) {
            if (!timeZoneName.equals(getInternalTimezone())) {
                internalPut(KEY_TIME_ZONE, timeZoneName);
            }
        }
    }

    /**
     * Returns null both for a missing key and for a non-String value, so either case counts as a
     * change and triggers a put.
     */
    private String getInternalTimezone() {
        if (!has(KEY_TIME_ZONE)) {
            return null;
        }
        Object obj = get(KEY_TIME_ZONE);

        if (obj instanceof String) {
            return (String) obj;
        }
        return null;
    }

    private String getInternalInstallationId() {
        if (!has(KEY_INSTALLATION_ID)) {
            return null;
        }
        Object obj = get(KEY_INSTALLATION_ID);

        if (obj instanceof String) {
            return (String) obj;
        }
        return null;
    }

    public String getInstallationId() {
        return getString(KEY_INSTALLATION_ID);
    }

    String getDeviceType() {
        return getString(KEY_DEVICE_TYPE);
    }

    @Override
    void handleSaveResult(JSONObject result, Map<String, FieldOperation> operationsBeforeSave) {
        super.handleSaveResult(result, operationsBeforeSave);
        // Runs after super has applied the server result, so the file holds the saved state.
        flushToDisk(this);
    }

    /**
     * Writes synchronously on the caller's thread.
     */
    private static void flushToDisk(MLInstallation object) {
        object.saveToDisk(INSTALLATION_FILE_NAME);
        object.maybeUpdateInstallationIdOnDisk();
    }

    @Override
    boolean isKeyMutable(String key) {
        // Both conditions must hold: a key the superclass rejects stays immutable even if it is
        // not in immutable_fields.
        return super.isKeyMutable(key) && !immutable_fields.contains(key);
    }
}
