/*
 * Builds analytics timeline events for signup, login, logout and session start as JSON. Each
 * static factory fills a fresh instance with a type code and a name, then calls toJSON. toJSON
 * gathers the ids of the app, current user, installation and device, together with the channel,
 * app and OS versions, device model, national value and a timestamp.
 */
package com.dalvomex;

import android.content.Context;

import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.DeviceInfo;
import com.dalvomex.utils.JSONBuilder;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.ManifestInfo;

import org.json.JSONObject;

public class TimeLineEventDTO extends EventuallyDTO {

    private static final String TAG = "ML[TimeLineEventDTO]";

    /**
     * Type codes written to the eventType field; the factories below use the first four.
     */
    static final int TYPE_SIGNUP = 0;
    static final int TYPE_LOGIN = 1;
    static final int TYPE_LOGOUT = 2;
    static final int TYPE_SESSION_START = 3;
    static final int TYPE_PAY = 4;
    static final int TYPE_CUSTOM = 5;

    private static final String PAY_MONEY = "payMoney";
    private static final String PAY_SOURCE = "paySource";
    private static final String APP_VERSION = "appVersion";
    private static final String OS = "os";
    private static final String NATIONAL = "national";
    private static final String EVENT_TYPE = "eventType";
    private static final String EVENT_ID = "eventId";
    private static final String EVENT_NAME = "eventName";
    private static final String EVENT_NICKNAME = "eventNickName";
    private static final String DEVICE_MODEL = "deviceModel";
    private static final String APP_ID = "appId";
    private static final String USER_ID = "userId";
    private static final String INSTALLATION_ID = "appUserId";
    private static final String DEVICE_ID = "deviceId";
    private static final String CHANNEL = "channel";
    private static final String UUID = "uuid";
    private static final String TIMESTAMP = "timestamp";
    private static final String VALUE = "value";
    private static final String KEY = "key";

    /**
     * Set only by the factories, before toJSON runs.
     */
    private int eventType;
    private String name;

    static JSONObject onSessionStart() {
        TimeLineEventDTO dto = new TimeLineEventDTO();
        dto.eventType = TYPE_SESSION_START;
        dto.name = "sessionStart";
        return dto.toJSON();
    }

    static JSONObject onSignup() {
        TimeLineEventDTO dto = new TimeLineEventDTO();
        dto.eventType = TYPE_SIGNUP;
        dto.name = "signup";
        return dto.toJSON();
    }

    static JSONObject onLogin() {
        TimeLineEventDTO dto = new TimeLineEventDTO();
        dto.eventType = TYPE_LOGIN;
        dto.name = "login";
        return dto.toJSON();
    }

    static JSONObject onLogout() {
        TimeLineEventDTO dto = new TimeLineEventDTO();
        dto.eventType = TYPE_LOGOUT;
        dto.name = "logout";
        return dto.toJSON();
    }

    /**
     * Throws when no analytics channel is set, and returns null when there is no current user id,
     * so callers of the factories must handle a null result. The channel check comes first, so a
     * missing channel fails even when no user is logged in.
     */
    @Override
    JSONObject toJSON() {

        String channel = MLInstallation.getCurrentAnalyticsChannel();
        if (channel == null) {
            throw MLExceptionHandler.channelNotSetUp();
        }

        Context context = DalvoMex.getApplicationContext();
        String userId = MLUser.getCurrentUserId();
        if (userId == null) {
            return null;
        }
        String installationId = MLInstallation.getCurrentInstallationId();
        // A fresh UUID on each call gives every event its own id, even two events built by the
        // same factory.
        String eventUuid = MLUtils.getUUID();
        // The name is written three times, as eventId, eventName and eventNickName, so for onLogin
        // all three are "login".
        return new JSONBuilder()
                .putAlways(UUID, eventUuid)
                .putAlways(APP_ID, DalvoMex.getApplicationId())
                .putAlways(USER_ID, userId)
                .putAlways(INSTALLATION_ID, installationId)
                .putAlways(DEVICE_ID, DeviceInfo.getDeviceId(context))
                .putAlways(CHANNEL, channel)
                .putAlways(APP_VERSION, ManifestInfo.getAppVersion(context))
                .putAlways(OS, DeviceInfo.getOSVersion())
                .putAlways(EVENT_TYPE, eventType)
                .putAlways(EVENT_ID, name)
                .putAlways(EVENT_NAME, name)
                .putAlways(EVENT_NICKNAME, name)
                .putAlways(DEVICE_MODEL, DeviceInfo.getDeviceModel())
                .putAlways(TIMESTAMP, getCurrentTimestamp())
                .putAlways(NATIONAL, DeviceInfo.getNational())
                .build();
    }

}
