/*
 * Holds the details of one in-app purchase: product id, purchase type, price and currency, display
 * text, payment source, virtual-currency data and order id. All constructors chain to the
 * six-argument one, so every new instance starts with PaySource.GOOGLE_PLAY; the rest is plain
 * getters and setters.
 */
package com.dalvomex;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * transaction
 */
public class MLIapTransaction {

    /**
     * The constructors and setType accept any String, so nothing limits type to these two values.
     */
    public static final String TYPE_IN_APP = "inapp";
    public static final String TYPE_SUBS = "subs";
    public static final String DEFAULT_CURRENCY = "USD";

    /**
     * A marker with no members and SOURCE retention, so it is dropped at compile time and cannot
     * be seen through reflection.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }

    /**
     * Each constant carries the string that getPaySource returns; e.g. WECHAT_WEB gives
     * "wx_jsapi", and GOOGLE_PLAY gives "google play" with its space.
     */
    public enum PaySource {

        ALIPAY("ali"),
        ALIPAY_APP("ali_app"),
        ALIPAY_WEB("ali_web"),
        WECHAT("wx"),
        WECHAT_APP("wx_app"),
        WECHAT_WEB("wx_jsapi"),
        PAYPAL("paypal"),
        GOOGLE_PLAY("google play"),
        AMAZON_STORE("amazon"),
        UNIPAY("unipay"),
        UNIPAY_APP("unipay_app"),
        UNIPAY_WEB("unipay_web"),
        PAYPAL_WEB("paypal_web"),
        PAYPAL_EXPRESS("paypal_express");

        private String name;

        PaySource(String name) {
            this.name = name;
        }

        public String get() {
            return name;
        }
    }

    private String productId;
    private String type;
    /**
     * Both priceAmount and virtualCurrencyAmount are whole numbers; this class applies no scale or
     * currency conversion to them.
     */
    private long priceAmount;
    private String priceCurrency;
    private String title;
    private String description;
    private PaySource paySource;
    private boolean isVirtualCurrency;
    private long virtualCurrencyAmount;
    private String orderId;

    public MLIapTransaction(String productId, @Type String type,
                            long priceAmount, String priceCurrency, String title, String desc) {
        this.productId = productId;
        this.type = type;
        this.priceAmount = priceAmount;
        this.priceCurrency = priceCurrency;
        this.title = title;
        this.description = desc;
        this.paySource = PaySource.GOOGLE_PLAY;
    }

    /**
     * Defaults to price 0 in DEFAULT_CURRENCY, with null title and description.
     */
    public MLIapTransaction(String productId, @Type String type) {
        this(productId, type, 0, DEFAULT_CURRENCY, null, null);
    }

    public MLIapTransaction(String productId, @Type String type, long price, String priceCurrency) {
        this(productId, type, price, priceCurrency, null, null);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPriceCurrency() {
        return priceCurrency;
    }

    public void setPriceCurrency(String priceCurrency) {
        this.priceCurrency = priceCurrency;
    }

    public long getPriceAmount() {
        return priceAmount;
    }

    public void setPriceAmount(long priceAmount) {
        this.priceAmount = priceAmount;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    /**
     * Returns the string code, not the enum; after setPaySource(null) this throws
     * NullPointerException.
     */
    public String getPaySource() {
        return paySource.get();
    }

    public void setPaySource(PaySource paySource) {
        this.paySource = paySource;
    }

    public boolean isVirtualCurrency() {
        return isVirtualCurrency;
    }

    /**
     * Package-private, unlike the other setters, so only code in com.dalvomex can mark a
     * transaction as virtual currency.
     */
    void setIsVirtualCurrency(boolean isVirtualCurrency) {
        this.isVirtualCurrency = isVirtualCurrency;
    }

    public long getVirtualCurrencyAmount() {
        return virtualCurrencyAmount;
    }

    public void setVirtualCurrencyAmount(long virtualCurrencyAmount) {
        this.virtualCurrencyAmount = virtualCurrencyAmount;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderId() {
        return orderId;
    }
}
