/*
 * Builds Command objects for the phone-number flows of the REST API: requesting and checking SMS
 * codes, logging in with a code, verifying a phone and resetting a password. Each method appends
 * its endpoint to DalvoMex.restApiUrl, fills a JSON body, builds an MLRequest with the default
 * headers and pairs it with a task that holds the caller's callback. A JSONException while filling
 * a field is rethrown through MLExceptionHandler.encodeJsonError under that field's name. No
 * method here sends anything; the returned Command carries both the request and the task.
 */
package com.dalvomex;

import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.Validator;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class PhoneCommandCreator {

    /**
     * The body is only {"mobilePhone": phoneNum}; the number is not checked before it goes in.
     */
    public static Command constructRequestSmsCode(String phoneNum, RequestSmsCodeCallback callback) {
        String url = String.format("%s/requestSmsCode", DalvoMex.restApiUrl);
        JSONObject dataJson = new JSONObject();
        try {
            dataJson.put("mobilePhone", phoneNum);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("mobilePhone", e);
        }
        // The SMS code request is a POST; the task reports only success or failure.
        final MLRequest request = new MLRequest.Builder().url(url).method(MLRequest.Method.POST)
                .headers(MLHeaders.defaultHeaders()).body(MLRequest.Body.from(dataJson)).build();
        TaskSingleSuccess task = new TaskSingleSuccess(callback);
        return Command.createCommand(request, task);
    }

    /**
     * Each field gets its own try block, so a failure is reported under the name of the field that
     * failed, mobilePhone or smsCode.
     */
    public static Command constructVerifySmsCode(String phoneNumber, String smsCode,
                                                 VerifySmsCodeCallback callback) {
        String url = String.format("%s/verifySmsCode", DalvoMex.restApiUrl);
        JSONObject json = new JSONObject();
        try {
            json.put("mobilePhone", phoneNumber);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("mobilePhone", e);
        }
        try {
            json.put("smsCode", smsCode);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("smsCode", e);
        }
        final MLRequest request = new MLRequest.Builder().url(url).method(MLRequest.Method.POST)
                .headers(MLHeaders.defaultHeaders()).body(MLRequest.Body.from(json)).build();
        TaskSingleSuccess task = new TaskSingleSuccess(callback);
        return Command.createCommand(request, task);
    }

    /**
     * Same body and task as constructRequestSmsCode; only the endpoint, requestLoginSmsCode,
     * differs.
     */
    public static Command constructRequestLoginCaptcha(String mobilePhoneNumber, RequestSmsCodeCallback callback) {
        String url = String.format("%s/requestLoginSmsCode", DalvoMex.restApiUrl);
        JSONObject dataJson = new JSONObject();
        try {
            dataJson.put("mobilePhone", mobilePhoneNumber);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("mobilePhone", e);
        }
        final MLRequest request = new MLRequest.Builder().url(url).method(MLRequest.Method.POST)
                .headers(MLHeaders.defaultHeaders()).body(MLRequest.Body.from(dataJson)).build();
        TaskSingleSuccess task = new TaskSingleSuccess(callback);
        return Command.createCommand(request, task);
    }

    /**
     * Takes the same two fields as constructVerifySmsCode, but the reply goes to TaskLogIn rather
     * than to a task that reports only success or failure.
     */
    public static Command constructLoginWithCaptcha(String mobilePhoneNumber, String smsCode, LogInCallback callback) {
        String url = String.format("%s/loginByMobilePhone", DalvoMex.restApiUrl);
        JSONObject json = new JSONObject();
        try {
            json.put("mobilePhone", mobilePhoneNumber);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("mobilePhone", e);
        }
        try {
            json.put("smsCode", smsCode);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("smsCode", e);
        }
        // A fresh MLUser, together with the map returned by its startSave, is created for each
        // command and handed to TaskLogIn along with the callback.
        MLUser user = MLUser.create(MLUser.class);
        Map<String, FieldOperation> startingMap = user.startSave();
        final MLRequest request = new MLRequest.Builder().url(url).method(MLRequest.Method.POST)
                .headers(MLHeaders.defaultHeaders()).body(MLRequest.Body.from(json)).build();
        TaskLogIn task = new TaskLogIn(user, startingMap, callback);
        return Command.createCommand(request, task);
    }

    /**
     * Uses the same single-field body as the SMS code requests, posted to
     * requestMobilePhoneVerify.
     */
    public static Command constructRequestPhoneVerify(String phoneNumber, RequestPhoneVerifyCallback callback) {
        String url = String.format("%s/requestMobilePhoneVerify", DalvoMex.restApiUrl);
        JSONObject dataJson = new JSONObject();
        try {
            dataJson.put("mobilePhone", phoneNumber);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("mobilePhone", e);
        }
        final MLRequest request = new MLRequest.Builder().url(url).method(MLRequest.Method.POST)
                .headers(MLHeaders.defaultHeaders()).body(MLRequest.Body.from(dataJson)).build();
        TaskSingleSuccess task = new TaskSingleSuccess(callback);
        return Command.createCommand(request, task);
    }

    public static Command constructVerifyPhone(String phoneNumber, String smsCode,
                                               VerifyPhoneCallback callback) {
        String url = String.format("%s/verifyMobilePhone", DalvoMex.restApiUrl);
        JSONObject json = new JSONObject();
        try {
            json.put("mobilePhone", phoneNumber);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("mobilePhone", e);
        }
        try {
            json.put("smsCode", smsCode);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("smsCode", e);
        }
        // Unlike the other phone requests here, verification uses PUT, and its task is
        // TaskVerifyPhoneSuccess rather than TaskSingleSuccess.
        final MLRequest request = new MLRequest.Builder().url(url).method(MLRequest.Method.PUT)
                .body(MLRequest.Body.from(json)).headers(MLHeaders.defaultHeaders()).build();
        TaskVerifyPhoneSuccess task = new TaskVerifyPhoneSuccess(callback);
        return Command.createCommand(request, task);
    }

    /**
     * Posts only the phone number; the new password and the code go in the separate body built by
     * constructResetPassword.
     */
    public static Command constructRequestPasswordReset(String phoneNumber, RequestPasswordResetCallback callback) {
        String url = String.format("%s/requestPasswordResetBySmsCode", DalvoMex.restApiUrl);
        JSONObject json = new JSONObject();
        try {
            json.put("mobilePhone", phoneNumber);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("mobilePhone", e);
        }
        final MLRequest request = new MLRequest.Builder().url(url).method(MLRequest.Method.POST)
                .headers(MLHeaders.defaultHeaders()).body(MLRequest.Body.from(json)).build();
        TaskSingleSuccess task = new TaskSingleSuccess(callback);
        return Command.createCommand(request, task);
    }

    public static Command constructResetPassword(String phoneNumber, String smsCode, String newPassword,
                                                 ResetPasswordCallback callback) {
        // Only the new password is checked for null; the phone number and code go into the body as
        // given.
        Validator.assertNotNull(newPassword, "Password");
        String url = String.format("%s/resetPasswordBySmsCode", DalvoMex.restApiUrl);
        JSONObject json = new JSONObject();
        try {
            json.put("mobilePhone", phoneNumber);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("mobilePhone", e);
        }
        try {
            json.put("smsCode", smsCode);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("smsCode", e);
        }
        try {
            json.put("password", newPassword);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("password", e);
        }
        // Password reset also uses PUT.
        final MLRequest request = new MLRequest.Builder().url(url).method(MLRequest.Method.PUT)
                .headers(MLHeaders.defaultHeaders()).body(MLRequest.Body.from(json)).build();
        TaskSingleSuccess task = new TaskSingleSuccess(callback);
        return Command.createCommand(request, task);
    }
}
