/*
 * Supplies an Amazon purchase receipt to MLReceipt by packing the user id and receipt id into a
 * JSON object and naming the platform as Amazon.
 */
package com.dalvomex;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Amazon支付凭证对象
 */
public class MLAmazonReceipt extends MLReceipt {

    private static final String USER_ID = "userId";
    private static final String RECEIPT_ID = "receiptId";

    private String userId;
    private String receiptId;

    public MLAmazonReceipt() {
        super();
    }

    public MLAmazonReceipt(String userId, String receiptId) {
        this.userId = userId;
        this.receiptId = receiptId;
    }


    @Override
    JSONObject getReceipt() {
        // org.json removes a key whose value is put as null, so an unset id is left out; a
        // JSONException is rethrown as an unchecked RuntimeException.
        JSONObject amazonJson = new JSONObject();
        try {
            amazonJson.put(USER_ID, userId);
            amazonJson.put(RECEIPT_ID, receiptId);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return amazonJson;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public void setReceiptId(String receiptId) {
        this.receiptId = receiptId;
    }

    @Override
    String getPlatform() {
        return "Amazon";
    }
}
