/*
 * Builds analytics JSON records for in-game item events: purchases, uses and system rewards. Each
 * static factory fills a fresh instance, tags it with an operate type code and returns toJSON()
 * directly. toJSON adds app id, channel, app version, installation id, user id, a uuid and a
 * timestamp to the item fields. It throws when no analytics channel is set, so the factories throw
 * too.
 */
package com.dalvomex;

import android.content.Context;

import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.JSONBuilder;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.ManifestInfo;

import org.json.JSONObject;

class GameItemDTO extends EventuallyDTO {
    private static final String ITEM_ID = "itemId";
    private static final String TYPE = "type";
    private static final String NUMBER = "number";
    private static final String VIRTUAL_CURRENCY_AMOUNT = "virtualCurrencyAmount";
    private static final String OPERATE_TYPE = "operateType";
    private static final String MISSION_ID = "mission";
    private static final String TIMESTAMP = "timestamp";
    private static final String REASON = "reason";
    private static final String SESSION_ID = "sessionId";

    /**
     * Codes written under "operateType": buy, use and system reward, set by onPurchase, onUse and
     * onSystemReward respectively.
     */
    private static final String OPERATE_BUY = "0";
    private static final String OPERATE_USE = "1";
    private static final String OPERATE_REWARD = "2";
    private static final String UUID = "uuid";
    private static final String APP_ID = "appId";
    private static final String CHANNEL = "channel";
    private static final String APP_VERSION = "appVersion";
    private static final String INSTALLATION_ID = "installationId";
    private static final String USER_ID = "userId";

    private String sessionId;
    private String itemId;
    private String type;
    private int number;
    private long virtualCurrencyAmount;
    private String operateType;
    private String missionId;
    private String reason;


    /**
     * Only purchases carry a virtual currency amount; the missionSessionId argument becomes the
     * record's sessionId.
     */
    static JSONObject onPurchase(String itemId, String type, int number, long virtualCurrencyAmount, String missionSessionId, String missionId) {
        GameItemDTO i = new GameItemDTO();
        i.sessionId = missionSessionId;
        i.itemId = itemId;
        i.type = type;
        i.number = number;
        i.virtualCurrencyAmount = virtualCurrencyAmount;
        i.operateType = OPERATE_BUY;
        i.missionId = missionId;
        return i.toJSON();
    }

    /**
     * Leaves virtualCurrencyAmount at 0 and reason null.
     */
    static JSONObject onUse(String itemId, String type, int number, String missionSessionId, String missionId) {
        GameItemDTO i = new GameItemDTO();
        i.sessionId = missionSessionId;
        i.itemId = itemId;
        i.type = type;
        i.number = number;
        i.operateType = OPERATE_USE;
        i.missionId = missionId;
        return i.toJSON();
    }

    /**
     * The only factory that sets reason.
     */
    static JSONObject onSystemReward(String itemId, String type, int number, String reason, String missionSessionId, String missionId) {
        GameItemDTO i = new GameItemDTO();
        i.sessionId = missionSessionId;
        i.itemId = itemId;
        i.type = type;
        i.number = number;
        i.operateType = OPERATE_REWARD;
        i.missionId = missionId;
        i.reason = reason;
        return i.toJSON();
    }


    @Override
    JSONObject toJSON() {

        // Checked before anything is built; the exception reaches the factory's caller, since the
        // factories call toJSON directly.
        String channel = MLInstallation.getCurrentAnalyticsChannel();

        if (channel == null) {
            throw MLExceptionHandler.channelNotSetUp();
        }

        Context context = DalvoMex.getApplicationContext();
        String userId = MLUser.getCurrentUserId();

        // The uuid and timestamp are taken when toJSON runs, not when the fields were filled.
        return new JSONBuilder()
                .putAlways(UUID, MLUtils.getUUID())
                .putAlways(SESSION_ID, sessionId)
                .putAlways(APP_ID, DalvoMex.getApplicationId())
                .putAlways(CHANNEL, channel)
                .putAlways(APP_VERSION, ManifestInfo.getAppVersion(context))
                .putAlways(INSTALLATION_ID, MLInstallation.getCurrentInstallationId())
                .putAlways(USER_ID, userId)
                .putAlways(ITEM_ID, itemId)
                .putAlways(TYPE, type)
                .putAlways(NUMBER, number)
                .putAlways(VIRTUAL_CURRENCY_AMOUNT, virtualCurrencyAmount)
                .putAlways(OPERATE_TYPE, operateType)
                .putAlways(REASON, reason)
                .putAlways(MISSION_ID, missionId)
                .putAlways(TIMESTAMP, getCurrentTimestamp())
                .build();
    }
}
