/*
 * Builds the request Commands for user account operations: login, signup, session restore,
 * password reset and check, email verification, username validation, password change, delete and
 * save. Each method checks its inputs, formats a URL from DalvoMex.restApiUrl, builds an MLRequest
 * with headers and an optional JSON body, and pairs it with a task that handles the reply and the
 * callback. Login and signup both take the pending field operations from startSave and hand them
 * to their task. Signup can instead return a save Command, for an already saved user or a current
 * anonymous user.
 */
package com.dalvomex;

import android.text.TextUtils;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.JSONBuilder;
import com.dalvomex.utils.Validator;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class UserCommandCreator {

    /**
     * A user with linked services logs in through the users endpoint, with no username or password
     * check and no password in the body. Otherwise username and password must be non-null, and the
     * login endpoint is used.
     */
    public static <T extends MLUser> Command constructLogin(T user, LogInCallback callback) {

        Validator.assertNotNull(user, "User");
        if (user.getLinkedServiceNames().isEmpty()) {
            Validator.assertNotNull(user.getUserName(), "Username");
            Validator.assertNotNull(user.getPassword(), "Password");
        }
        final String url;
        if (user.getLinkedServiceNames().isEmpty()) {
            url = String.format("%s/%s", DalvoMex.restApiUrl, "login");
        } else {
            url = String.format("%s/%s", DalvoMex.restApiUrl, "users");
        }

        // Logins are sent as POST with a body, so a password never stands in a URL.
        int method = MLRequest.Method.POST;
        // startSave takes the pending field operations; the same map is encoded into the body and
        // passed to TaskLogIn with the user.
        Map<String, FieldOperation> operations = user.startSave();
        JSONObject object = user.toJSONObjectForSaving(operations, PointerEncodingStrategy.getInstance());
        // The body lists exactly one installation id, the current one.
        JSONArray installationIds = new JSONArray();
        installationIds.put(MLInstallation.getCurrentInstallationId());
        try {
            object.put("installationIds", installationIds);
            if (user.getLinkedServiceNames().isEmpty()) {
                object.put("password", user.getPassword());
            }
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("installationIds", e);
        }
        MLRequest.Builder builder = new MLRequest.Builder()
                .url(url)
                .method(method)
                .headers(MLHeaders.defaultHeaders(false));

        if (method == MLRequest.Method.POST) {
            builder.body(MLRequest.Body.from(object));
        }

        MLRequest request = builder.build();

        return new Command(request, new TaskLogIn(user, operations, callback));
    }

    /**
     * Username and password must be set even when the user already has an objectId and is only
     * saved.
     */
    public static <T extends MLUser> Command constructSignUp(final T user, final SignUpCallback doneCallback) {

        Validator.assertNotNull(user, "User");
        Validator.assertNotNull(user.getUserName(), "Username");
        Validator.assertNotNull(user.getPassword(), "Password");

        // Holds the user's mutex while its objectId, anonymous data and pending operation sets are
        // read and the anonymous merge is set up.
        synchronized (user.mutex) {
            if (user.getObjectId() != null) {
                // A user that already has an objectId is only saved if its anonymous data equals
                // JSONObject.NULL, which in org.json also matches a Java null. Any other anonymous
                // data means the user has already signed up.
                if (!JSONObject.NULL.equals(user.getAnonymousData())) {
                    throw new IllegalArgumentException("Cannot sign up a user that has already signed up.");
                }

                // The save result is passed on as a signup result with a null first argument, so
                // the caller sees only the error or success.
                return constructSave(user, new SaveCallback() {
                    @Override
                    public void done(MLException e) {
                        if (doneCallback != null) {
                            doneCallback.internalDone(null, e);
                        }
                    }
                });
            }
            // More than one queued operation set is rejected with the same message as an already
            // signed-up user.
            if (user.operationSetQueue.size() > 1) {
                throw new IllegalArgumentException("Cannot sign up a user that has already signed up.");
            }
            // Check if this is an anonymous user. If it is, convert it into a signed up user.
            final MLUser currentUser = MLUser.getCurrentUser();
            // When the current user is linked anonymously, the new credentials and changes move
            // onto that current user. That user is then saved instead of a second user being
            // created.
            if (currentUser != null && MLAnonymousUtils.isLinked(currentUser)) {
                // Do an update instead.
                if (currentUser == user) {
                    throw new IllegalArgumentException("Attempt to merge currentUser with itself.");
                }
                // Update currentUser.
                user.checkForChangesToMutableContainers();
                // Both users' mutable containers are checked for changes before those changes are
                // copied across.
                currentUser.checkForChangesToMutableContainers();

                // The old anonymous data, username and password are kept so that a failed save can
                // put the current user back.
                final JSONObject oldAnonymousData = currentUser.getAnonymousData();
                final String oldUsername = currentUser.getUserName();
                final String oldPassword = currentUser.getPassword();

                currentUser.copyChangesFrom(user);
                currentUser.setUserName(user.getUserName());
                currentUser.setPassword(user.getPassword());
                // The incoming user is reverted, so from here on its changes exist only on the
                // current user.
                user.revert();

                // Save the currentUser, not the incoming user
                return constructSave(currentUser, new SaveCallback() {

                    @Override
                    public void done(MLException e) {
                        if (e != null) {
                            // On failure, the old username and password are restored only where
                            // they were non-null, and the old anonymous data is restored, under
                            // the current user's mutex.
                            synchronized (currentUser.mutex) {
                                // Revert currentUser
                                if (oldUsername != null) {
                                    currentUser.setUserName(oldUsername);
                                }
                                if (oldPassword != null) {
                                    currentUser.setPassword(oldPassword);
                                }
                                currentUser.restoreAnonymity(oldAnonymousData);
                            }
                        } else {
                            // On success, the incoming user drops its local password change, takes
                            // on the current user's data and is stored as the current user.
                            user.revert("password");
                            // Copy the currentUser into this user.
                            user.mergeFromObject(currentUser);
                            user.saveCurrentUser();
                        }
                        if (doneCallback != null) {
                            doneCallback.internalDone(null, e);
                        }
                    }
                });
            }
        }

        // Plain signup: a POST to users carrying the saved fields, the password and the current
        // installation id.
        String url = String.format("%s/%s", DalvoMex.restApiUrl, "users");
        Map<String, FieldOperation> operations = user.startSave();
        JSONObject object = user.toJSONObjectForSaving(operations, PointerEncodingStrategy.getInstance());
        JSONArray installationIds = new JSONArray();
        installationIds.put(MLInstallation.getCurrentInstallationId());
        try {
            object.put("password", user.getPassword());
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("password", e);
        }
        try {
            object.put("installationIds", installationIds);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("installationIds", e);
        }
        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(MLRequest.Method.POST)
                .body(MLRequest.Body.from(object))
                .headers(MLHeaders.defaultHeaders(false))
                .build();
        return new Command(request, new TaskSignUp(user, operations, doneCallback));
    }

    /**
     * Restores a session from a token. An empty or null token fails at once; otherwise the token
     * is signed into the headers of a GET on users/me.
     */
    public static <T extends MLUser> Command constructBecome(String sessionToken, LogInCallback callback) {
        if (TextUtils.isEmpty(sessionToken)) {
            throw MLExceptionHandler.notAuthenticated();
        }

        String url = String.format("%s/%s", DalvoMex.restApiUrl, "users/me");

        Map<String, String> headers = MLHeaders.defaultHeaders(false);
        MLHeaders.signSessionToken(headers, sessionToken);

        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(MLRequest.Method.GET)
                .headers(headers)
                .build();

        // A blank user holding only the token is handed to TaskLogIn with no pending operations.
        MLUser mlUser = new MLUser();
        mlUser.setSessionToken(sessionToken);

        return new Command(request, new TaskLogIn(mlUser, null, callback));
    }

    /**
     * The email only has to be non-null; the body carries it alone, and the reply is handled
     * without a return value.
     */
    public static <T extends MLUser> Command constructRequestPasswordReset(String email, RequestPasswordResetCallback callback) {
        Validator.assertNotNull(email, "Email");

        String url = String.format("%s/%s", DalvoMex.restApiUrl, "requestPasswordReset");

        JSONObject body = new JSONBuilder()
                .putAlways("email", email)
                .build();

        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(MLRequest.Method.POST)
                .body(MLRequest.Body.from(body))
                .headers(MLHeaders.defaultHeaders(false))
                .build();

        return new Command(request, new TaskSimpleWithoutReturnValue(callback));
    }

    public static Command constructRequestEmailVerify(String email, RequestEmailVerifyCallback callback) {
        Validator.assertNotNull(email, "Email");

        String url = String.format("%s/%s", DalvoMex.restApiUrl, "requestEmailVerify");

        JSONObject body = new JSONBuilder()
                .putAlways("email", email)
                .build();

        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(MLRequest.Method.POST)
                .body(MLRequest.Body.from(body))
                .headers(MLHeaders.defaultHeaders(false))
                .build();

        return new Command(request, new TaskSimpleWithoutReturnValue(callback));
    }


    /**
     * Username and password go in the body, and the reply goes to TaskSingleSuccess, the same task
     * constructValidateUsername uses.
     */
    public static Command constructCheckPassword(String userName, String password, CheckPasswordCallback callback) {
        Validator.assertNotNull(userName, "Username");
        Validator.assertNotNull(password, "Password");

        String url = String.format("%s/%s", DalvoMex.restApiUrl, "users/checkPassword");
        JSONObject body = new JSONBuilder()
                .putAlways("username", userName)
                .putAlways("password", password)
                .build();

        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(MLRequest.Method.POST)
                .body(MLRequest.Body.from(body))
                .headers(MLHeaders.defaultHeaders(false))
                .build();

        return new Command(request, new TaskSingleSuccess(callback));
    }

    public static Command constructValidateUsername(String userName, ValidateUsernameCallback callback) {
        Validator.assertNotNull(userName, "Username");

        String url = String.format("%s/%s", DalvoMex.restApiUrl, "users/validate");
        JSONObject body = new JSONBuilder()
                .putAlways("username", userName)
                .build();

        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(MLRequest.Method.POST)
                .body(MLRequest.Body.from(body))
                .headers(MLHeaders.defaultHeaders(false))
                .build();

        return new Command(request, new TaskSingleSuccess(callback));
    }

    /**
     * Requires an objectId. The password read from the user is sent with PUT to the user's class
     * path under classes, not to the users path.
     */
    public static Command constructChangePassword(MLUser user, ChangePasswordCallback callback) {

        Validator.assertNotNull(user, "user");
        if (TextUtils.isEmpty(user.getObjectId())) {
            throw MLExceptionHandler.missingObjectId();
        }

        String url = String.format("%s/classes/%s/%s", DalvoMex.restApiUrl, user.getClassName(), user.getObjectId());

        JSONObject body = new JSONBuilder()
                .putAlways("password", user.getPassword())
                .build();

        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(MLRequest.Method.PUT)
                .body(MLRequest.Body.from(body))
                .headers(MLHeaders.defaultHeaders(true))
                .build();

        return new Command(request, new TaskSimpleWithoutReturnValue(callback));
    }

    /**
     * Needs an objectId, an authenticated user and a passing validateDelete, all checked before
     * any request is built; the session token goes into the headers.
     */
    public static Command constructDelete(MLUser user, DeleteCallback callback) {

        Validator.assertNotNull(user, "user");
        if (TextUtils.isEmpty(user.getObjectId())) {
            throw MLExceptionHandler.missingObjectId();
        }
        if (!user.isAuthenticated()) {
            throw MLExceptionHandler.notAuthenticated();
        }
        user.validateDelete();

        String url = String.format("%s/users/%s", DalvoMex.restApiUrl, user.getObjectId());

        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(MLRequest.Method.DELETE)
                .headers(MLHeaders.defaultHeaders(user.getSessionToken()))
                .build();

        return new Command(request, new TaskDelete(user, callback)) {

            // After the base validation, a reply whose "number" is 0 counts as a failed delete. A
            // reply without "number", or with any other value, is accepted.
            @Override
            public JSONObject validateResult(JSONObject result) throws MLException {
                JSONObject validated = super.validateResult(result);
                if (result.has("number")) {
                    if (result.optInt("number") == 0) {
                        throw MLExceptionHandler.deleteFailed();
                    }
                }
                return validated;
            }

        };
    }

    /**
     * Requires an authenticated user. A user with an objectId updates users/<objectId>, and one
     * without creates under users; both requests use the user's session token.
     */
    public static Command constructSave(MLUser user, final SaveCallback callback) {

        Validator.assertNotNull(user, "user");
        if (!user.isAuthenticated()) {
            throw MLExceptionHandler.notAuthenticated();
        }

        if (user.getObjectId() != null) {
            return DataCommandCreator.internalConstructSave("users/" + user.getObjectId(), user.getSessionToken(), user, callback);
        }

        return DataCommandCreator.internalConstructSave("users", user.getSessionToken(), user, callback);

    }


}
