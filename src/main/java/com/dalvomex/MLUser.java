/*
 * Manages the signed-in user of the app: a process-wide current user kept in memory, persisted to
 * a file named "currentUser", and read from that file at most once until the cache is cleared.
 * Static state (cached user, disk-sync flag, listener) is guarded by MUTEX_CURRENT_USER, and
 * per-user fields by each instance's mutex. Linked login services are held in an authData JSON
 * object keyed by service name, with a parallel set of linked names. Save, fetch, sign-up and
 * login results all end in saveCurrentUser, which installs the user as current, logs out any other
 * current user and writes the file.
 */
package com.dalvomex;

import android.text.TextUtils;

import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.external.social.common.AuthenticationProvider;
import com.dalvomex.utils.FileHandles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds this class to the server class name "_User", the same name handleLoginResult passes to
 * fromJSON.
 */
@MLClassName("_User")
public class MLUser extends MLObject {
    /**
     * isKeyMutable reports these keys as immutable whatever the base class allows; the password
     * itself is kept in its own field through setPassword.
     */
    static final List<String> immutable_fields = new ArrayList<>(Arrays.asList(new String[]{
            "sessionToken", "isNew", "password", "emailVerified", "installationIds"}));
    /**
     * Registered providers keyed by their auth type; logOutWith, synchronizeAuthData and
     * cleanUpAuthData only act on services that have an entry here.
     */
    private static final Map<String, AuthenticationProvider> sAuthenticationProviders = new HashMap<>();
    /**
     * Notified by saveCurrentUser each time a user is installed as current, just before it is
     * written to disk.
     */
    private static LifecycleListener lifecycleListener;
    /**
     * When true, getCurrentUser creates an anonymous lazy user instead of returning null.
     */
    private static boolean isAutoUserEnabled = false;
    private static final String KEY_AUTH_DATA = "authData";
    private static final String KEY_INSTALLATION_IDS = "installationIds";
    private static final String KEY_EMAIL = "email";
    static final String KEY_PASSWORD = "password";
    private static final String USER_FILE_NAME = "currentUser";
    private static final String KEY_USER_NAME = "username";
    private static final String KEY_PHONE = "mobilePhone";
    private static final String KEY_SESSION_TOKEN = "sessionToken";
    private static final String KEY_IS_NEW = "isNew";
    private static final String KEY_EMAIL_VERIFIED = "emailVerified";
    private static final String KEY_PHONE_VERIFIED = "mobilePhoneVerified";
    /**
     * sCurrentUser is the cached current user; sCurrentUserMatchesDisk true means the file has
     * already been read, so a null cache means no stored user and getCurrentUser skips the disk.
     */
    private static MLUser sCurrentUser;
    private static boolean sCurrentUserMatchesDisk = false;
    static final Object MUTEX_CURRENT_USER = new Object();
    /**
     * Per-instance lock for the user's own fields; saveCurrentUser takes it on another user while
     * holding MUTEX_CURRENT_USER, via internalLogOut.
     */
    final Object mutex = new Object();
    private String password;
    /**
     * Set for users built by logInLazyUser; isAuthenticated and validateSave treat a lazy user as
     * allowed, and saveCurrentUser clears it.
     */
    boolean isLazy = false;
    private boolean isNew;
    private String sessionToken;
    /**
     * Maps each service name to its auth JSON; a JSONObject.NULL value marks a link to be removed
     * on the server, and cleanUpAuthData drops it once a save succeeds.
     */
    private JSONObject authData = new JSONObject();
    private boolean isCurrentUser = false;
    private Set<String> linkedServiceNames = new HashSet<>();
    /**
     * Wraps the same set, so the view handed out by getLinkedServiceNames reflects later links and
     * unlinks.
     */
    private final Set<String> readOnlyLinkedServiceNames = Collections.unmodifiableSet(linkedServiceNames);
    /**
     * Tracks password and auth changes that are not field operations; isDirty(boolean) ORs it with
     * the base state and saveCurrentUser resets it.
     */
    private boolean isDirty;
    /**
     * Boxed so null means the server has not reported a value yet; toJSONObjectForDataFile writes
     * these only when non-null.
     */
    private Boolean isEmailVerified;
    private Boolean isPhoneVerified;

    /**
     * Only one listener is kept; a second registration replaces the first.
     */
    public static void registerLifecycleListener(LifecycleListener listener) {
        synchronized (MUTEX_CURRENT_USER) {
            lifecycleListener = listener;
        }
    }

    static String getCurrentUserId() {
        MLUser user = null;
        synchronized (MUTEX_CURRENT_USER) {
            user = getCurrentUser();
        }
        return user == null ? null : user.getObjectId();
    }

    /**
     * Builds a user holding one auth entry, marks it current and lazy, and installs it in the
     * cache without writing the file; the disk flag is cleared because the cached user is not what
     * the file holds. A null subclass falls back to MLUser.
     */
    static <T extends MLUser> MLUser logInLazyUser(Class<T> subclass, String authType, JSONObject authData) {
        MLUser user = null;
        if (subclass == null) {
            user = create(MLUser.class);
        } else {
            user = create(subclass);
        }
        synchronized (user.mutex) {
            user.isCurrentUser = true;
            user.isLazy = true;

            try {
                user.authData.put(authType, authData);
                user.linkedServiceNames.add(authType);
            } catch (JSONException e) {
                throw MLExceptionHandler.encodeJsonError(KEY_AUTH_DATA, e);
            }
        }

        synchronized (MUTEX_CURRENT_USER) {
            sCurrentUser = user;
            sCurrentUserMatchesDisk = false;
        }

        return user;
    }

    /**
     * Checks in order: the cached user, then (if the file was already read) an optional anonymous
     * lazy login, then a single read of the file. The read result, even null, is cached and the
     * flag set, so later calls never reread. Example: no file and auto users off gives null on the
     * first call, and the second call takes the matched branch and returns the still-null cache.
     */
    public static <T extends MLUser> MLUser getCurrentUser(Class<T> subclass) {
        DalvoMex.checkContext();
        MLUser user;
        boolean isMatchedToDisk;
        synchronized (MUTEX_CURRENT_USER) {
            user = sCurrentUser;
            isMatchedToDisk = sCurrentUserMatchesDisk;
        }
        if (user != null) {
            return user;
        } else if (isMatchedToDisk) {
            if (isAutomaticUserEnabled()) {
                MLAnonymousUtils.lazyLogIn(MLUser.class);
            }

            // Returns whatever the cache holds after the optional lazy login.
            return sCurrentUser;
        } else {
            // The cast assumes the stored object is a user.
            MLUser savedUser = (MLUser) MLObject.getFromDisk(USER_FILE_NAME);
            synchronized (MUTEX_CURRENT_USER) {
                sCurrentUser = savedUser;
                sCurrentUserMatchesDisk = true;
            }

            if (savedUser != null) {
                // isCurrentUser is per-instance state, so it is set under the loaded user's own
                // mutex.
                synchronized (savedUser.mutex) {
                    savedUser.isCurrentUser = true;
                    return savedUser;
                }
            } else {
                if (isAutomaticUserEnabled()) {
                    MLAnonymousUtils.lazyLogIn(subclass);
                } else {
                    return null;
                }
                return sCurrentUser;
            }
        }
    }

    public static MLUser getCurrentUser() {
        return getCurrentUser(MLUser.class);
    }

    static String getCurrentSessionToken() {
        MLUser user = getCurrentUser();
        return user != null ? user.getSessionToken() : null;
    }

    /**
     * Replaces any provider of the same auth type, then has it restore the current user's stored
     * auth; a failed restore unlinks that service.
     */
    static void registerAuthenticationProvider(AuthenticationProvider provider) {
        sAuthenticationProviders.put(provider.getAuthType(), provider);
        MLUser currentUser = getCurrentUser();
        if (currentUser != null) {
            currentUser.synchronizeAuthData(provider.getAuthType());
        }

    }

    /**
     * Read-only view of the live map, so later registrations show through it.
     */
    static Map<String, AuthenticationProvider> getAuthenticationProviders() {
        return Collections.unmodifiableMap(sAuthenticationProviders);
    }

    /**
     * Deauthorizes each linked provider that is registered, clears the session fields, empties the
     * cache and deletes the file. The disk flag is reset, so the next getCurrentUser goes back to
     * the deleted file.
     */
    public static void logOut() {
        DalvoMex.checkContext();
        MLUser currentUser = null;
        synchronized (MUTEX_CURRENT_USER) {
            currentUser = sCurrentUser;
        }
        if (currentUser != null) {
            synchronized (currentUser.mutex) {
                // logOutWith only calls deauthorize and never changes the set, so iterating the
                // view is not disturbed.
                Iterator<String> iterator = currentUser.getLinkedServiceNames().iterator();

                while (iterator.hasNext()) {
                    String serviceName = iterator.next();
                    currentUser.logOutWith(serviceName);
                }
                currentUser.isCurrentUser = false;
                currentUser.isNew = false;
                currentUser.sessionToken = null;
                // The hook is empty in this class.
                currentUser.handleLogOutResult(true);
            }
        }

        synchronized (MUTEX_CURRENT_USER) {
            sCurrentUser = null;
            sCurrentUserMatchesDisk = false;
        }

        FileHandles.absolute(DalvoMex.getSDKDir(), USER_FILE_NAME).delete();
    }

    /**
     * Same per-user log-out steps as logOut, but the static cache and the file are left alone;
     * saveCurrentUser uses it when a different user replaces the current one.
     */
    private void internalLogOut() {
        synchronized (mutex) {
            Iterator<String> iterator = getLinkedServiceNames().iterator();

            while (iterator.hasNext()) {
                String serviceName = iterator.next();
                logOutWith(serviceName);
            }

            isCurrentUser = false;
            isNew = false;
            sessionToken = null;
            handleLogOutResult(true);
        }
    }

    static boolean isAutomaticUserEnabled() {
        return isAutoUserEnabled;
    }

    public static MLQuery<MLUser> getQuery() {
        return MLQuery.getQuery(MLUser.class);
    }

    /**
     * Unlike logOut the file is kept, so the next getCurrentUser reloads the stored user from
     * disk.
     */
    public static void clearCurrentUserFromMemory() {
        synchronized (MUTEX_CURRENT_USER) {
            sCurrentUser = null;
            sCurrentUserMatchesDisk = false;
        }
    }

    /**
     * Runs entirely under the static lock, and isDirty is cleared before the transient check, so
     * even a rejected call clears it. An anonymous user never replaces a non-anonymous current
     * user: if account A is current and anonymous user B saves, this returns with nothing
     * installed or written. Otherwise any other current user is logged out, this one installed,
     * the listener told, and the file rewritten.
     */
    void saveCurrentUser() {
        synchronized (MUTEX_CURRENT_USER) {
            isDirty = false;
            if (this.isTransient()) {
                throw new IllegalStateException("Cannot save a MLUser until it has been signed up. Call signUp first.");
            } else {
                if (MLAnonymousUtils.isLinked(this) && sCurrentUser != null && !MLAnonymousUtils.isLinked(sCurrentUser)) {
                    return;
                }

                if (sCurrentUser != null && sCurrentUser != this) {
                    sCurrentUser.internalLogOut();
                }
                sCurrentUser = this;
                isCurrentUser = true;
                isLazy = false;
                if (lifecycleListener != null) {
                    lifecycleListener.onUpdate();
                }
                super.saveToDisk(USER_FILE_NAME);
            }
        }
    }

    /**
     * Names with no registered provider or that are not linked are skipped without error.
     */
    private void logOutWith(String serviceName) {
        synchronized (mutex) {
            if (sAuthenticationProviders.containsKey(serviceName) && linkedServiceNames.contains(serviceName)) {
                AuthenticationProvider provider = sAuthenticationProviders.get(serviceName);
                this.logOutWith(provider);
            }
        }
    }

    private void logOutWith(AuthenticationProvider provider) {
        provider.deauthorize();
    }

    /**
     * Calls getCurrentUser before taking this user's mutex, so the static lock is not taken while
     * that mutex is held here. Lazy users count as authenticated; otherwise this needs a session
     * token and an object id, and some current user must exist.
     */
    public boolean isAuthenticated() {
        MLUser user = getCurrentUser();
        synchronized (mutex) {
            if (isLazy()) {
                return true;
            } else {
                return (sessionToken != null && user != null && getObjectId() != null);
            }
        }
    }

    boolean isLazy() {
        synchronized (mutex) {
            return isLazy;
        }
    }

    /**
     * Username can never be removed; every other key goes to the base class.
     */
    @Override
    public void delete(String key) {
        if (KEY_USER_NAME.equals(key)) {
            throw MLExceptionHandler.removeUserName();
        } else {
            super.delete(key);
        }
    }

    /**
     * Setting a username strips the anonymous link, turning an anonymous account into a regular
     * one; a password value is also copied into the private field and marks the user dirty.
     */
    public void put(String key, Object value) {
        synchronized (mutex) {
            if (KEY_USER_NAME.equals(key)) {
                this.stripAnonymity();
            }

            if (KEY_PASSWORD.equals(key)) {
                this.setPassword((String) value);
            }

            super.put(key, value);
        }
    }

    /**
     * Called from handleSaveResult before the base class handles the result, so the estimated and
     * server maps are compared before the result is applied.
     */
    private void onValuesChangeInServer() {
        synchronized (mutex) {
            checkPhoneValueChangedInServer();
            checkEmailValueChangedInServer();
        }
    }

    /**
     * Only for a verified current user. A missing phone in either map, unequal strings, or a
     * non-String value (the failed cast lands in the catch) resets verification to false, which
     * also saves the current user. Example: estimated "456" against server "123" resets it.
     */
    private void checkPhoneValueChangedInServer() {
        if (isPhoneVerified() && isCurrentUser) {
            Map<String, Object> estimatedDatas = getEstimatedData();
            Map<String, Object> serverDatas = getServerData();
            if (estimatedDatas != null && serverDatas != null) {
                Object estimatedDataValue = estimatedDatas.get(KEY_PHONE);
                if (estimatedDataValue == null) {
                    updateVerifyPhoneState(false);
                    return;
                }

                Object serverDataValue = serverDatas.get(KEY_PHONE);
                if (serverDataValue == null) {
                    updateVerifyPhoneState(false);
                    return;
                }

                try {
                    if (!TextUtils.equals((String)estimatedDataValue,(String)serverDataValue) ) {
                        updateVerifyPhoneState(false);
                        return;
                    }
                } catch (Exception e) {
                    updateVerifyPhoneState(false);
                }
            }
        }
    }

    /**
     * Same rule as the phone check, applied to the email key and the email verification flag.
     */
    private void checkEmailValueChangedInServer() {
        //previous verified , but now email changed
        if (isEmailVerified() && isCurrentUser) {
            Map<String, Object> estimatedDatas = getEstimatedData();
            Map<String, Object> serverDatas = getServerData();
            if (estimatedDatas != null && serverDatas != null) {
                Object estimatedDataValue = estimatedDatas.get(KEY_EMAIL);
                if (estimatedDataValue == null) {
                    updateVerifyEmailState(false);
                    return;
                }

                Object serverDataValue = serverDatas.get(KEY_EMAIL);
                if (serverDataValue == null) {
                    updateVerifyEmailState(false);
                    return;
                }

                try {
                    if (!TextUtils.equals((String)estimatedDataValue,(String)serverDataValue)){
                        updateVerifyEmailState(false);
                        return;
                    }
                } catch (Exception e) {
                    updateVerifyEmailState(false);
                    return;
                }
            }
        }
    }

    /**
     * optJSONObject gives null both when the key is absent and when it holds JSONObject.NULL, as
     * after stripAnonymity on a saved user.
     */
    JSONObject getAnonymousData() {
        return authData.optJSONObject("anonymous");
    }

    /**
     * Linking any service strips anonymity first, and replaces any earlier data stored for that
     * service name.
     */
    void linkWith(String serviceName, JSONObject authData) {
        stripAnonymity();
        linkedServiceNames.add(serviceName);

        try {
            this.authData.put(serviceName, authData);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError(KEY_AUTH_DATA, e);
        }

        isDirty = true;
    }

    /**
     * Stores an empty object rather than removing the key, so the entry is still sent in save
     * payloads; it is not JSONObject.NULL, so cleanUpAuthData keeps it.
     */
    void unlink(String serviceName) {
        synchronized (mutex) {
            linkedServiceNames.remove(serviceName);

            try {
                authData.put(serviceName, new JSONObject());
            } catch (JSONException e) {
                throw MLExceptionHandler.encodeJsonError(KEY_AUTH_DATA, e);
            }

            isDirty = true;
        }
    }

    /**
     * Only acts for the current user and a registered provider; the provider gets the stored data,
     * or null when none or NULL is stored, and a false return unlinks the service.
     */
    void synchronizeAuthData(String authType) {
        synchronized (mutex) {
            if (!isCurrentUser()) {
                return;
            }

            if (!sAuthenticationProviders.containsKey(authType)) {
                return;
            }

            AuthenticationProvider provider = sAuthenticationProviders.get(authType);
            boolean restored = provider.restoreAuthentication(authData.optJSONObject(provider.getAuthType()));
            if (!restored) {
                unlink(authType);
            }
        }
    }

    /**
     * A user that already has an object id gets JSONObject.NULL so the next save tells the server
     * to drop the link (and toJSONObjectForSaving then sends the password); an unsaved user simply
     * loses the key.
     */
    void stripAnonymity() {
        synchronized (mutex) {
            if (MLAnonymousUtils.isLinked(this)) {
                linkedServiceNames.remove("anonymous");

                try {
                    if (this.getObjectId() != null) {
                        authData.put("anonymous", JSONObject.NULL);
                    } else {
                        authData.remove("anonymous");
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }

                isDirty = true;
            }
        }
    }

    /**
     * A null argument changes nothing.
     */
    void restoreAnonymity(JSONObject anonymousData) {
        synchronized (mutex) {
            if (anonymousData != null) {
                linkedServiceNames.add("anonymous");

                try {
                    this.authData.put("anonymous", anonymousData);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

        }
    }

    /**
     * The lock only covers reading the field; the returned view stays live.
     */
    Set<String> getLinkedServiceNames() {
        synchronized (mutex) {
            return readOnlyLinkedServiceNames;
        }
    }

    /**
     * Adds the state the base class does not hold: the session token only when non-empty, the
     * verification flags only when known, and authData only when it has entries.
     */
    JSONObject toJSONObjectForDataFile(MLObjectEncodingStrategy objectEncoder) {
        synchronized (mutex) {
            JSONObject json = super.toJSONObjectForDataFile(objectEncoder);

            try {
                if (!TextUtils.isEmpty(this.sessionToken)) {
                    json.put(KEY_SESSION_TOKEN, this.sessionToken);
                }
            } catch (JSONException e) {
                throw MLExceptionHandler.encodeJsonError(KEY_SESSION_TOKEN, e);
            }

            try {
                if (isEmailVerified != null) {
                    json.put(KEY_EMAIL_VERIFIED, isEmailVerified);
                }
            } catch (JSONException e) {
                throw MLExceptionHandler.encodeJsonError(KEY_EMAIL_VERIFIED, e);
            }

            try {
                if (isPhoneVerified != null) {
                    json.put(KEY_PHONE_VERIFIED, isPhoneVerified);
                }
            } catch (JSONException e) {
                throw MLExceptionHandler.encodeJsonError(KEY_PHONE_VERIFIED, e);
            }

            try {
                if (this.authData.length() > 0) {
                    json.put(KEY_AUTH_DATA, this.authData);
                }
            } catch (JSONException e) {
                throw MLExceptionHandler.encodeJsonError(KEY_AUTH_DATA, e);
            }

            return json;
        }
    }

    /**
     * authData goes into every save with at least one entry. The password is added only when the
     * anonymous entry is JSONObject.NULL, i.e. after stripAnonymity on a saved user, such as an
     * anonymous account that was given a username.
     */
    JSONObject toJSONObjectForSaving(
            Map<String, FieldOperation> operations,
            MLObjectEncodingStrategy objectEncoder) {
        JSONObject json = super.toJSONObjectForSaving(operations, objectEncoder);
        try {
            if (this.authData.length() > 0) {
                json.put(KEY_AUTH_DATA, this.authData);
            }
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError(KEY_AUTH_DATA, e);
        }

        if (this.authData.has("anonymous")) {
            try {
                if (this.authData.get("anonymous").equals(JSONObject.NULL) && this.password != null) {
                    json.put(KEY_PASSWORD, this.password);
                }
            } catch (JSONException e) {
                throw MLExceptionHandler.encodeJsonError(KEY_AUTH_DATA, e);
            }
        }

        return json;
    }

    /**
     * Takes sessionToken, authData and isNew out of the caller's JSON before the base merge, so
     * the base class never stores them as fields. The verification flags are read but left in, so
     * the base data also receives them, and isEmailVerified and isPhoneVerified read them there.
     */
    void mergeFromServer(JSONObject object, MLDecoder decoder, boolean completeData) {
        if (object.has(KEY_SESSION_TOKEN)) {
            try {
                this.sessionToken = object.getString(KEY_SESSION_TOKEN);
                object.remove(KEY_SESSION_TOKEN);
            } catch (JSONException e) {
                throw MLExceptionHandler.parseJsonError(e);
            }
        }

        if (object.has(KEY_AUTH_DATA)) {
            try {
                JSONObject serverAuthData = object.getJSONObject(KEY_AUTH_DATA);
                Iterator<String> iterator = serverAuthData.keys();

                while (iterator.hasNext()) {
                    String serviceName = iterator.next();
                    // Server entries overwrite local ones; a NULL entry is stored but does not add
                    // the service to the linked set.
                    this.authData.put(serviceName, serverAuthData.get(serviceName));
                    if (!serverAuthData.isNull(serviceName)) {
                        linkedServiceNames.add(serviceName);
                    }
                }

                object.remove(KEY_AUTH_DATA);
            } catch (JSONException e) {
                throw MLExceptionHandler.parseJsonError(e);
            }
        }

        if (object.has(KEY_IS_NEW)) {
            try {
                this.isNew = object.getBoolean(KEY_IS_NEW);
                object.remove(KEY_IS_NEW);
            } catch (JSONException e) {
                throw MLExceptionHandler.parseJsonError(e);
            }
        }
        if (object.has(KEY_EMAIL_VERIFIED)) {
            try {
                isEmailVerified = object.getBoolean(KEY_EMAIL_VERIFIED);
            } catch (JSONException e) {
                throw MLExceptionHandler.parseJsonError(e);
            }
        }

        if (object.has(KEY_PHONE_VERIFIED)) {
            try {
                isPhoneVerified = object.getBoolean(KEY_PHONE_VERIFIED);
            } catch (JSONException e) {
                throw MLExceptionHandler.parseJsonError(e);
            }
        }

        super.mergeFromServer(object, decoder, completeData);
    }

    /**
     * True after handleSignUpResult or when the server sends isNew true; logOut clears it.
     */
    public boolean isNew() {
        synchronized (mutex) {
            return isNew;
        }
    }

    /**
     * Reads the base data, not the field; a missing or non-Boolean value gives false.
     */
    public Boolean isEmailVerified() {
        Object isEmailVerified = get(KEY_EMAIL_VERIFIED);
        if (isEmailVerified instanceof Boolean) {
            return (Boolean) isEmailVerified;
        }
        return false;
    }

    public Boolean isPhoneVerified() {
        Object isPhoneVerified = get(KEY_PHONE_VERIFIED);
        if (isPhoneVerified instanceof Boolean) {
            return (Boolean) isPhoneVerified;
        }
        return false;
    }

    /**
     * Writes both the field and the estimated data, then persists through saveCurrentUser, which
     * throws for a transient user.
     */
    void updateVerifyPhoneState(boolean isPhoneVerified) {
        this.isPhoneVerified = isPhoneVerified;
        updateEstimatedDataState(KEY_PHONE_VERIFIED, isPhoneVerified);
        saveCurrentUser();
    }

    /**
     * Updates the estimated entry that isEmailVerified() reads, then persists through
     * saveCurrentUser.
     */
    void updateVerifyEmailState(boolean isEmailVerified) {
        updateEstimatedDataState(KEY_EMAIL_VERIFIED, isEmailVerified);
        saveCurrentUser();
    }

    boolean isCurrentUser() {
        synchronized (mutex) {
            return isCurrentUser;
        }
    }

    public String getUserName() {
        return getString(KEY_USER_NAME);
    }

    public void setUserName(String userName) {
        put(KEY_USER_NAME, userName);
    }

    public void setPassword(String password) {
        synchronized (mutex) {
            this.password = password;
            isDirty = true;
        }
    }

    String getPassword() {
        return password;
    }

    boolean isDirty(boolean includeChildren) {
        return isDirty || super.isDirty(includeChildren);
    }

    public String getEmail() {
        return this.getString(KEY_EMAIL);
    }

    public String getMobilePhone() {
        return this.getString(KEY_PHONE);
    }

    public void setEmail(String email) {
        put(KEY_EMAIL, email);
    }

    public void setMobilePhone(String phone) {
        put(KEY_PHONE, phone);
    }

    public String getSessionToken() {
        synchronized (mutex) {
            return this.sessionToken;
        }
    }

    void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    /**
     * A non-lazy user without an object id is rejected. A non-lazy, unauthenticated, dirty user is
     * also rejected unless its id equals the current user's. Example: a fetched other user with
     * edits and no session token throws.
     */
    void validateSave() {
        MLUser currentUser = getCurrentUser();
        synchronized (mutex) {
            if (!isLazy() && this.getObjectId() == null) {
                throw new IllegalStateException("Cannot save a MLUser until it has been signed up. Call signUp first.");
            } else if (!isLazy() && !this.isAuthenticated() && this.isDirty()
                    && (currentUser == null || !this.getObjectId().equals(currentUser.getObjectId()))) {
                throw new IllegalStateException("Cannot save a MLUser that is not authenticated.");
            }
        }
    }

    /**
     * Drops every NULL auth entry and its linked name, and tells a registered provider to restore
     * with null.
     */
    private void cleanUpAuthData() {
        synchronized (mutex) {
            Iterator<String> iterator = authData.keys();

            while (iterator.hasNext()) {
                String provider = iterator.next();
                if (authData.isNull(provider)) {
                    iterator.remove();
                    linkedServiceNames.remove(provider);
                    if (sAuthenticationProviders.containsKey(provider)) {
                        AuthenticationProvider authProvider = sAuthenticationProviders.get(provider);
                        authProvider.restoreAuthentication(null);
                    }
                }
            }
        }
    }

    /**
     * The verification check runs first so it sees the maps before the result is applied; NULL
     * auth entries are dropped only after the base handling, and the user is then persisted as
     * current.
     */
    void handleSaveResult(JSONObject result, Map<String, FieldOperation> operationsBeforeSave) {
        onValuesChangeInServer();
        super.handleSaveResult(result, operationsBeforeSave);
        cleanUpAuthData();
        saveCurrentUser();
    }

    /**
     * Every fetched user goes through saveCurrentUser, so it becomes the current user unless the
     * anonymous rule returns early.
     */
    void handleFetchResult(JSONObject fetchResp) {
        super.handleFetchResult(fetchResp);
        this.saveCurrentUser();
    }

    /**
     * isNew is set after the save handling, overriding any value merged from the result.
     */
    void handleSignUpResult(JSONObject result, Map<String, FieldOperation> operationsBeforeSave) {
        handleSaveResult(result, operationsBeforeSave);
        isNew = true;
    }

    /**
     * Builds a new instance from the result instead of updating this one, ignores the operations
     * map, and installs the new instance as current.
     */
    MLUser handleLoginResult(JSONObject result, Map<String, FieldOperation> operationsBeforeSave) {
        MLUser user = (MLUser) MLObject.fromJSON(result, "_User", true);
        user.saveCurrentUser();
        return user;
    }

    /**
     * Empty hook; logOut and internalLogOut call it with true.
     */
    void handleLogOutResult(boolean result) {
    }

    void validateDelete() {
        synchronized (mutex) {
            super.validateDelete();
            // An unauthenticated user can be deleted only while it has no unsaved changes.
            if (!this.isAuthenticated() && this.isDirty()) {
                throw new IllegalArgumentException("Cannot delete a MLUser that is not authenticated.");
            }
        }
    }

    boolean isKeyMutable(String key) {
        return super.isKeyMutable(key) && !immutable_fields.contains(key);
    }
}
