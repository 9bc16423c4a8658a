/*
 * Builds Commands for receipt calls to restApiUrl. constructVerify sends the receipt's toRest form
 * to /IAP/Verify with a TaskSingleSuccess. constructGetSubscription sends the app's package name,
 * the subscription id and the token to /google/getSubscription with a TaskGetSubscription. A null
 * receipt, subscription id or token is rejected before any request is built.
 */
package com.dalvomex;

import com.dalvomex.utils.JSONBuilder;
import com.dalvomex.utils.Validator;

import org.json.JSONObject;

class ReceiptCommandCreator {

  public static Command constructVerify(MLReceipt receipt, VerifyReceiptCallback callback) {
    Validator.assertNotNull(receipt, "Receipt");
    String url = String.format("%s/IAP/Verify", DalvoMex.restApiUrl);
    JSONObject params = receipt.toRest();

    MLRequest request = new MLRequest.Builder()
            .url(url)
            .method(1)
            .body(MLRequest.Body.from(params))
            .headers(MLHeaders.defaultHeaders())
            .build();
    return Command.createCommand(request, new TaskSingleSuccess(callback));
  }

  public static Command constructGetSubscription(String subscriptionId, String token, RequestCallback<JSONObject> callback) {
    Validator.assertNotNull(subscriptionId, "subscriptionId");
    Validator.assertNotNull(token, "token");
    String url = String.format("%s/google/getSubscription", DalvoMex.restApiUrl);
    JSONObject params = new JSONBuilder()
            .putIfNotNull("packageName", DalvoMex.getApplicationContext().getPackageName())
            .putIfNotNull("subscriptionId", subscriptionId)
            .putIfNotNull("token", token)
            .build();

    MLRequest request = new MLRequest.Builder()
            .url(url)
            .method(1)
            .body(MLRequest.Body.from(params))
            .headers(MLHeaders.defaultHeaders())
            .build();
    return Command.createCommand(request, new TaskGetSubscription(callback));
  }

}
