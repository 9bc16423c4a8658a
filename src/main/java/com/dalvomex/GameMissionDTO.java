/*
 * Tracks one in-progress game mission and produces analytics JSON for its begin, complete and
 * failed events. A static currentMission guarded by mutex holds at most one mission. onBegin
 * refuses with null while one is active. onComplete, onFailed, onPause and onResume act only when
 * the given id matches the active mission, and otherwise log and return null or nothing. Active
 * time accumulates in duration through onStart, onPause, onResume and onEnd. Completing or failing
 * clears currentMission after the JSON is built, which allows the next onBegin.
 */
package com.dalvomex;

import android.content.Context;

import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.JSONBuilder;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.ManifestInfo;

import org.json.JSONObject;

class GameMissionDTO extends EventuallyDTO {
    private static final String TAG = "ML[GameMissionDTO]";
    private static final String SESSION_ID = "sessionId";
    private static final String MISSION_SESSION_ID = "missionSessionId";
    private static final String TYPE = "type";
    private static final String STATUS = "status";
    private static final String TIMESTAMP = "timestamp";

    private static final String STATUS_BEGIN = "0";
    private static final String STATUS_COMPLETE = "1";
    private static final String STATUS_FAILED = "2";
    private static final String UUID = "uuid";
    private static final String APP_ID = "appId";
    private static final String CHANNEL = "channel";
    private static final String APP_VERSION = "appVersion";
    private static final String INSTALLATION_ID = "installationId";
    private static final String USER_ID = "userId";
    private static final String MISSION_ID = "missionId";
    private static final String DURATION = "duration";
    private static final String REASON = "reason";

    private String sessionId;
    /**
     * Generated anew with MLUtils.getUUID in onBegin, whereas sessionId is passed in by the
     * caller.
     */
    private String missionSessionId;
    private String type;
    private String status;
    private String missionId;
    /**
     * Milliseconds of active time summed across spans; start holds the clock value at the latest
     * start or resume, and paused tells onEnd whether a span is still open.
     */
    private long duration;
    private long start;
    private boolean paused;
    private String reason;

    /**
     * The one active mission shared by all callers; every read and write of it happens inside
     * synchronized (mutex).
     */
    private static GameMissionDTO currentMission;
    private static final Object mutex = new Object();

    /**
     * Refuses with null while a mission is active. currentMission is set before toJSON, so if
     * toJSON throws for a missing channel the mission still counts as begun.
     */
    static JSONObject onBegin(String missionId, String type, String missionSessionId) {
        synchronized (mutex) {
            if (currentMission != null) {
                MLLog.e(TAG, "Unable to begin new mission because previous mission hasn't ended.");
                return null;
            }
            GameMissionDTO m = new GameMissionDTO();
            m.setSessionId(missionSessionId);
            m.setMissionSessionId(MLUtils.getUUID());
            m.setType(type);
            m.setStatus(STATUS_BEGIN);
            m.setMissionId(missionId);
            m.onStart();
            currentMission = m;
            return m.toJSON();
        }
    }

    static JSONObject onComplete(String missionId) {
        synchronized (mutex) {
            // Absent or different mission: logs and returns null with no state change.
            if (currentMission == null || !currentMission.missionId.equals(missionId)) {
                MLLog.e(TAG, "Unable to begin new mission because previous mission hasn't ended.");
                return null;
            }
            GameMissionDTO m = currentMission;
            m.setStatus(STATUS_COMPLETE);
            m.onEnd();
            // JSON is built before clearing; if toJSON throws, currentMission stays set and the
            // mission can still be completed or failed later.
            JSONObject jsonObject = m.toJSON();
            currentMission = null;
            return jsonObject;
        }
    }

    static JSONObject onFailed(String missionId, String reason) {
        synchronized (mutex) {
            if (currentMission == null || !currentMission.missionId.equals(missionId)) {
                MLLog.e(TAG, "Unable to begin new mission because previous mission hasn't ended.");
                return null;
            }
            GameMissionDTO m = currentMission;
            m.setStatus(STATUS_FAILED);
            // onEnd closes the open span before toJSON reads duration, and reason is also set
            // before toJSON so it lands in the failure record.
            m.onEnd();
            m.setReason(reason);
            JSONObject jsonObject = m.toJSON();
            currentMission = null;
            return jsonObject;
        }
    }

    /**
     * Pause and resume only update timing and produce no record.
     */
    static void onPause(String missionId) {
        synchronized (mutex) {
            if (currentMission == null || !currentMission.missionId.equals(missionId)) {
                MLLog.e(TAG, "Unable to begin new mission because previous mission hasn't ended.");
                return;
            }
            GameMissionDTO m = currentMission;
            m.onPause();
        }
    }

    static void onResume(String missionId) {
        synchronized (mutex) {
            if (currentMission == null || !currentMission.missionId.equals(missionId)) {
                MLLog.e(TAG, "Unable to begin new mission because previous mission hasn't ended.");
                return;
            }
            GameMissionDTO m = currentMission;
            m.onResume();
        }
    }

    /**
     * Returns null when no mission is active.
     */
    static String getMissionId() {
        synchronized (mutex) {
            if (currentMission == null) {
                return null;
            }
            return currentMission.missionId;
        }
    }

    @Override
    JSONObject toJSON() {
        String channel = MLInstallation.getCurrentAnalyticsChannel();

        if (channel == null) {
            throw MLExceptionHandler.channelNotSetUp();
        }

        Context context = DalvoMex.getApplicationContext();
        String userId = MLUser.getCurrentUserId();

        return new JSONBuilder()
                .putAlways(UUID, MLUtils.getUUID())
                .putAlways(APP_ID, DalvoMex.getApplicationId())
                .putAlways(CHANNEL, channel)
                .putAlways(SESSION_ID, sessionId)
                .putAlways(MISSION_SESSION_ID, missionSessionId)
                .putAlways(TYPE, type)
                .putAlways(STATUS, status)
                .putAlways(APP_VERSION, ManifestInfo.getAppVersion(context))
                .putAlways(INSTALLATION_ID, MLInstallation.getCurrentInstallationId())
                .putAlways(USER_ID, userId)
                .putAlways(MISSION_ID, missionId)
                .putAlways(DURATION, getTime(duration))
                .putAlways(REASON, reason)
                .putAlways(TIMESTAMP, getCurrentTimestamp())
                .build();
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setMissionSessionId(String missionSessionId) {
        this.missionSessionId = missionSessionId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setMissionId(String missionId) {
        this.missionId = missionId;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * Duration adds up active spans: pause, and end while running, each add now minus start, and
     * resume resets start. For example, start at 0, pause at 5000, resume at 8000, end at 10000
     * gives 7000.
     */
    public void onStart() {
        this.start = System.currentTimeMillis();
    }

    /**
     * Ending while paused adds nothing, as the span before the pause is already counted.
     */
    public void onEnd() {
        if (!paused) {
            this.duration += System.currentTimeMillis() - start;
        }
    }

    public void onPause() {
        this.duration += System.currentTimeMillis() - start;
        this.paused = true;
    }

    /**
     * Opens a new span; without resetting start, the next pause or end would also count the paused
     * time.
     */
    public void onResume() {
        this.start = System.currentTimeMillis();
        this.paused = false;
    }
}
