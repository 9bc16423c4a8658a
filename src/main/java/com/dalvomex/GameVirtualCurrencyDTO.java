/*
 * Builds an analytics JSON record for virtual currency granted as a system reward. onSystemReward
 * checks its inputs, fills a fresh instance with source code "1" and returns toJSON() directly.
 * toJSON adds app id, channel, app version, installation id, user id, a uuid and a timestamp to
 * the currency fields. It throws when no analytics channel is set.
 */
package com.dalvomex;

import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.JSONBuilder;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.ManifestInfo;
import com.dalvomex.utils.Validator;

import org.json.JSONObject;

class GameVirtualCurrencyDTO extends EventuallyDTO {
    /**
     * The orderId field is emitted under this key.
     */
    private static final String ORDER_ID = "transactionId";
    private static final String TITLE = "title";
    private static final String PRODUCT_ID = "productId";
    private static final String PAY_SOURCE = "paySource";
    private static final String VIRTUAL_CURRENCY_AMOUNT = "virtualCurrencyAmount";
    private static final String PRICE_AMOUNT = "priceAmount";
    private static final String PRICE_CURRENCY = "priceCurrency";
    private static final String MISSION = "mission";
    private static final String SOURCE = "source";
    private static final String REASON = "reason";
    private static final String TIMESTAMP = "timestamp";
    private static final String SESSION_ID = "sessionId";
    /**
     * The only source code this class sets.
     */
    private static final String SOURCE_REWARD = "1";
    private static final String UUID = "uuid";
    private static final String APP_ID = "appId";
    private static final String CHANNEL = "channel";
    private static final String APP_VERSION = "appVersion";
    private static final String INSTALLATION_ID = "installationId";
    private static final String USER_ID = "userId";

    private String orderId;
    private String title;
    private String productId;
    private String paySource;
    private String mission;
    private String reason;
    private String source;
    private String priceCurrency;
    private String sessionId;
    private long priceAmount;
    private long virtualCurrencyAmount;

    /**
     * Argument names differ from fields: itemId goes to productId, itemName to title, missionId to
     * mission, missionSessionId to sessionId and virtualAmount to virtualCurrencyAmount.
     */
    static JSONObject onSystemReward(String orderId, String itemId, String itemName,
                                     String paySource, long priceAmount,
                                     String priceCurrency, long virtualAmount,
                                     String missionSessionId, String missionId, String reason) {
        // Both checks run before any object is built, naming the field being checked.
        Validator.assertNotNull(itemId, "productId");
        Validator.assertIsPositiveNumberOrZero(priceAmount, "priceAmount");
        GameVirtualCurrencyDTO gameDto = new GameVirtualCurrencyDTO();
        gameDto.sessionId = missionSessionId;
        gameDto.title = itemName;
        gameDto.productId = itemId;
        gameDto.paySource = paySource;
        gameDto.mission = missionId;
        gameDto.virtualCurrencyAmount = virtualAmount;
        gameDto.priceAmount = priceAmount;
        gameDto.priceCurrency = priceCurrency;
        gameDto.source = SOURCE_REWARD;
        gameDto.reason = reason;
        gameDto.orderId = orderId;
        return gameDto.toJSON();
    }

    @Override
    JSONObject toJSON() {
        String userId = MLUser.getCurrentUserId();
        String channel = MLInstallation.getCurrentAnalyticsChannel();

        // A missing analytics channel throws before any JSON is built, and the exception reaches
        // the onSystemReward caller.
        if (channel == null) {
            throw MLExceptionHandler.channelNotSetUp();
        }

        // The uuid and timestamp are taken when this runs, and the app version is read from the
        // application context each time.
        return new JSONBuilder()
                .putAlways(UUID, MLUtils.getUUID())
                .putAlways(SESSION_ID, sessionId)
                .putAlways(APP_ID, DalvoMex.getApplicationId())
                .putAlways(CHANNEL, channel)
                .putAlways(APP_VERSION, ManifestInfo.getAppVersion(DalvoMex.getApplicationContext()))
                .putAlways(INSTALLATION_ID, MLInstallation.getCurrentInstallationId())
                .putAlways(USER_ID, userId)
                .putAlways(TITLE, title)
                .putAlways(PRODUCT_ID, productId)
                .putAlways(PAY_SOURCE, paySource)
                .putAlways(MISSION, mission)
                .putAlways(VIRTUAL_CURRENCY_AMOUNT, virtualCurrencyAmount)
                .putAlways(PRICE_AMOUNT, priceAmount)
                .putAlways(PRICE_CURRENCY, priceCurrency)
                .putAlways(SOURCE, source)
                .putAlways(REASON, reason)
                .putAlways(ORDER_ID, orderId)
                .putAlways(TIMESTAMP, getCurrentTimestamp())
                .build();
    }
}
