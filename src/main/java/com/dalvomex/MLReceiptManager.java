/*
 * Runs receipt verification and subscription lookups on DalvoMex.cloudDataService, building each
 * command with ReceiptCommandCreator inside the Runnable. Both the command building and its
 * execution happen off the caller's thread, and results come back only through the callbacks.
 */
package com.dalvomex;

import org.json.JSONObject;

public final class MLReceiptManager {

    private MLReceiptManager() {
    }

    public static void verifyReceiptInBackground(final MLReceipt receipt, final VerifyReceiptCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                ReceiptCommandCreator.constructVerify(receipt, callback).execute();
            }
        });
    }

    public static void getSubscriptionInBackground(final String subscriptionId, final String token,
            final RequestCallback<JSONObject> callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                ReceiptCommandCreator.constructGetSubscription(subscriptionId, token, callback).execute();
            }
        });
    }
}
