/*
 * Times one MLRequest and reports on it. from() records the start time, and end() turns the
 * request and its MLResponse into a JSON record with app and device details, then posts it through
 * a client from MLClient.newClient().
 */
package com.dalvomex;

import android.content.Context;

import com.dalvomex.exception.MLException;
import com.dalvomex.utils.DeviceInfo;
import com.dalvomex.utils.ManifestInfo;

import org.json.JSONObject;

class LogCenter {

    private static final String TAG = "ML[LogCenter]";

    public static final String IDENTIFIER = "identifier";
    public static final String APP_ID = "appId";
    public static final String APP_VERSION = "appVersion";
    public static final String SDK_VERSION = "sdkVersion";
    public static final String OS = "os";
    public static final String OS_VERSION = "osVersion";
    public static final String DEVICE_MODEL = "deviceModel";
    public static final String REQUEST_URL = "requesturl";
    public static final String REQUEST_METHOD = "requestMethod";
    public static final String REQUEST_HEADER = "requestHeader";
    public static final String STATUS = "status";
    public static final String ERROR_CODE = "errorCode";
    public static final String MESSAGE = "message";
    public static final String DURATION = "duration";
    public static final String PLATFORM = "platform";

    private MLRequest request;
    private long start;

    public static LogCenter from(MLRequest request) {

        LogCenter center = new LogCenter();
        center.request = request;
        // Duration in toJSON is measured from this moment, so the logged duration covers
        // everything between from() and toJSON.
        center.start = System.currentTimeMillis();
        return center;
    }

    public void end(MLResponse response) {

        JSONObject jsonObject = toJSON(response);

        MLRequest request = new MLRequest.Builder()
                .url("https://logcenter.sdk-vendor.example")
                .method(MLRequest.Method.POST)
                .body(MLRequest.Body.from(jsonObject))
                .build();

        // A failed upload is only logged, and end() does not pass the MLException on to its
        // caller.
        try {
            MLClient.newClient().execute(request);
        } catch (MLException e) {
            MLLog.e(TAG, e);
        }
    }

    public JSONObject toJSON(MLResponse response) {
        // The duration is taken before any field is built; for example, a start of 1000 and a
        // clock of 1450 give 450 ms.
        long duration = System.currentTimeMillis() - start;

        JSONObject jsonObject = new JSONObject();
        // Any exception while filling fields, such as a URL that toURI rejects, is logged, and the
        // fields put so far are returned.
        try {
            String packageName = DalvoMex.getApplicationContext().getPackageName();
            Context context = DalvoMex.getApplicationContext();

            jsonObject.put(PLATFORM, "android");
            jsonObject.put(IDENTIFIER, packageName);
            jsonObject.put(APP_ID, DalvoMex.getApplicationId());
            jsonObject.put(APP_VERSION, ManifestInfo.getAppVersion(context));
            jsonObject.put(SDK_VERSION, DalvoMex.SDK_VERSION);
            jsonObject.put(OS, "android");
            jsonObject.put(OS_VERSION, DeviceInfo.getOSVersion());
            jsonObject.put(DEVICE_MODEL, DeviceInfo.getDeviceModel());
            jsonObject.put(REQUEST_URL, request.getUrl().toURI());
            jsonObject.put(REQUEST_METHOD, request.getMethodAsString());
            jsonObject.put(REQUEST_HEADER, new JSONObject(request.getHeaders()));
            jsonObject.put(STATUS, response.getStatusCode());
            jsonObject.put(ERROR_CODE, response.getStatusCode());

            // The message key is added only when the response carries an exception; otherwise it
            // is absent.
            if (response.getException() != null) {
                jsonObject.put(MESSAGE, response.getException().getMessage());
            }
            jsonObject.put(DURATION, duration);
        } catch (Exception e) {
            MLLog.e(TAG, e);
        }
        return jsonObject;
    }
}
