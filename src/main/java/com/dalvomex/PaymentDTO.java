/*
 * Records one in-app payment event as an analytics payload. The four static factories differ only
 * in the Status they pass to assemble, which checks the required arguments and copies every
 * argument into a new instance. toJSON later combines these stored fields with user, installation,
 * device and app data read when it runs, so that part reflects the state at serialization time
 * rather than at creation time. It throws when no analytics channel has been set.
 */
package com.dalvomex;

import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.DeviceInfo;
import com.dalvomex.utils.JSONBuilder;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.ManifestInfo;
import com.dalvomex.utils.Validator;

import java.util.Date;

import org.json.JSONObject;

class PaymentDTO extends EventuallyDTO {
  /**
   * These three keys are written only when the payment is flagged as virtual currency; see the end
   * of toJSON.
   */
  private static final String IS_VIRTUAL_CURRENCY = "isVirtualCurrency";
  private static final String VIRTUAL_CURRENCY_AMOUNT = "virtualCurrencyAmount";
  private static final String MISSION = "mission";

  private static final String PAY_SOURCE = "paySource";
  private static final String APP_ID = "appId";
  private static final String APP_VERSION = "appVersion";
  private static final String LANGUAGE = "language";
  private static final String CHANNEL = "channel";
  private static final String OS = "os";
  /**
   * The wire key differs from the constant name; it carries the installation creation time, or 0
   * when that time is unknown.
   */
  private static final String INSTALLATION_CREATED_AT = "userCreateTime";
  private static final String INSTALLATION_ID = "installationId";
  private static final String UUID = "uuid";
  private static final String USER_ID = "userId";
  private static final String NATIONAL = "national";
  private static final String TYPE = "type";
  private static final String STATUS = "status";
  private static final String TIMESTAMP = "timestamp";
  private static final String PRODUCT_ID = "productId";
  private static final String PRICE_AMOUNT = "priceAmount";
  private static final String PRICE_CURRENCY = "priceCurrency";
  /**
   * The stored orderId is sent under this key.
   */
  private static final String ORDER_ID = "transactionId";
  private static final String TITLE = "title";
  private static final String DESCRIPTION = "description";
  private static final String SESSION_ID = "sessionId";

  private String productId;
  private String type;
  private Status status;
  private long priceAmount;
  private String priceCurrency;
  private String orderId;
  private String title;
  private String description;
  private String paySource;
  private String sessionId;
  private boolean isVirtualCurrency;
  private long virtualCurrencyAmount;
  private String mission;

  /**
   * toJSON sends the int code of a state, not its name, so changing a code changes the payload
   * while reordering the constants does not.
   */
  public enum Status {
    BILLING_REQUEST_START(0),
    BILLING_RESPONSE_RESULT_USER_CANCELED(1),
    BILLING_RESPONSE_RESULT_ERROR(2),
    BILLING_RESPONSE_RESULT_OK(3);

    Status(int value) {
      this.value = value;
    }

    private int value;

    public int get() {
      return this.value;
    }
  }

  /**
   * Marks the start of a purchase attempt, sent with status code 0.
   */
  static PaymentDTO onChargeRequest(String orderId, String productId, String type, String title, String description, long priceAmount, String priceCurrency, String sessionId, String paySource, boolean isVirtualCurrency, long virtualCurrencyAmount, String mission) {
    return assemble(orderId, productId, type, title, description, priceAmount, priceCurrency, Status.BILLING_REQUEST_START, sessionId, paySource, isVirtualCurrency, virtualCurrencyAmount, mission);
  }

  /**
   * Marks a completed purchase, sent with status code 3.
   */
  static PaymentDTO onChargeSuccess(String orderId, String productId, String type, String title, String description, long priceAmount, String priceCurrency, String sessionId, String paySource, boolean isVirtualCurrency, long virtualCurrencyAmount, String mission) {
    return assemble(orderId, productId, type, title, description, priceAmount, priceCurrency, Status.BILLING_RESPONSE_RESULT_OK, sessionId, paySource, isVirtualCurrency,virtualCurrencyAmount,mission);
  }

  /**
   * Marks a failed purchase, sent with status code 2.
   */
  static PaymentDTO onChargeFailed(String orderId, String productId, String type, String title, String description, long priceAmount, String priceCurrency, String sessionId, String paySource, boolean isVirtualCurrency, long virtualCurrencyAmount, String mission) {
    return assemble(orderId, productId, type, title, description, priceAmount, priceCurrency, Status.BILLING_RESPONSE_RESULT_ERROR, sessionId, paySource, isVirtualCurrency,virtualCurrencyAmount,mission);
  }

  /**
   * Marks a purchase the user cancelled, sent with status code 1.
   */
  static PaymentDTO onChargeCancel(String orderId, String productId, String type, String title, String description, long priceAmount, String priceCurrency, String sessionId, String paySource, boolean isVirtualCurrency, long virtualCurrencyAmount, String mission) {
    return assemble(orderId, productId, type, title, description, priceAmount, priceCurrency, Status.BILLING_RESPONSE_RESULT_USER_CANCELED, sessionId, paySource,isVirtualCurrency,virtualCurrencyAmount,mission);
  }

  /**
   * Every validation call runs before the instance is created. Title, description, sessionId,
   * orderId, mission and virtualCurrencyAmount are not checked here.
   */
  private static PaymentDTO assemble(String orderId, String productId, String type, String title, String description, long priceAmount, String priceCurrency, Status status, String sessionId, String paySource, boolean isVirtualCurrency, long virtualCurrencyAmount, String mission) {
    Validator.assertNotNull(priceCurrency, "Currency");
    Validator.assertNotNull(paySource, "PaySource");
    Validator.assertNotNull(type, "Type");
    Validator.assertNotNull(productId, "ProductId");
    // A price of 0 is accepted. Only a negative amount is rejected by this check.
    Validator.assertIsPositiveNumberOrZero(priceAmount, "Amount");

    PaymentDTO dto = new PaymentDTO();
    dto.productId = productId;
    dto.type = type;
    dto.title = title;
    dto.description = description;
    dto.priceAmount = priceAmount;
    dto.priceCurrency = priceCurrency;
    dto.status = status;
    dto.sessionId = sessionId;
    dto.paySource = paySource;
    dto.isVirtualCurrency = isVirtualCurrency;
    dto.virtualCurrencyAmount = virtualCurrencyAmount;
    dto.mission = mission;

    dto.orderId = orderId;
    return dto;
  }

  /**
   * The factories set the fields directly on an instance made by this constructor.
   */
  public PaymentDTO() {
  }

  @Override
  JSONObject toJSON() {
    // These values are read at serialization time, so a user who logs in after the event was
    // created appears in its payload.
    String userId = MLUser.getCurrentUserId();
    Date utcTime = MLInstallation.getCurrentInstallationCreatedAt();
    String channel = MLInstallation.getCurrentAnalyticsChannel();

    // No payload is built without a channel, so this check comes before any key is written.
    if (channel == null) {
      throw MLExceptionHandler.channelNotSetUp();
    }

    // Fields come from the stored event, and the other values are fetched now. UUID and timestamp
    // are new on each call, so serializing one event twice gives different output. Status is sent
    // as its code; for example, BILLING_RESPONSE_RESULT_OK gives 3.
    JSONBuilder builder = new JSONBuilder()
            .putAlways(OS, "android")
            .putAlways(PRODUCT_ID, productId)
            .putAlways(TYPE, type)
            .putAlways(PRICE_AMOUNT, priceAmount)
            .putAlways(PRICE_CURRENCY, priceCurrency)
            .putAlways(TITLE, title)
            .putAlways(DESCRIPTION, description)
            .putAlways(STATUS, status.get())
            .putAlways(INSTALLATION_ID, MLInstallation.getCurrentInstallationId())
            .putAlways(APP_ID, DalvoMex.getApplicationId())
            .putAlways(CHANNEL, channel)
            .putAlways(LANGUAGE, DeviceInfo.getLanguage())
            .putAlways(PAY_SOURCE, paySource)
            .putAlways(APP_VERSION, ManifestInfo.getAppVersion(DalvoMex.getApplicationContext()))
            .putAlways(UUID, MLUtils.getUUID())
            .putAlways(USER_ID, userId)
            .putAlways(NATIONAL, DeviceInfo.getNational())
            .putAlways(ORDER_ID, orderId)
            .putAlways(TIMESTAMP, getCurrentTimestamp())
            .putAlways(SESSION_ID, sessionId);
    // The key is present in both branches. A missing creation time is sent as 0 rather than being
    // left out.
    if (utcTime != null) {
      builder.putAlways(INSTALLATION_CREATED_AT, getTime(utcTime.getTime()));
    } else {
      builder.putAlways(INSTALLATION_CREATED_AT, 0);
    }

    // The flag is sent as the string "1" only when it is true. When it is false, all three virtual
    // currency keys are left out rather than sent as false or 0.
    if(isVirtualCurrency){
      builder.putAlways(IS_VIRTUAL_CURRENCY,"1");
      builder.putAlways(VIRTUAL_CURRENCY_AMOUNT,virtualCurrencyAmount);
      builder.putAlways(MISSION,mission);
    }

    return builder.build();
  }
}
