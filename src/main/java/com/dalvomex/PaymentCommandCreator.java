package com.dalvomex;

import org.json.JSONArray;

class PaymentCommandCreator {
  /**
   * Builds one POST request carrying the whole batch as its body.
   */
  public static Command constructAnalytics(JSONArray batch) {
    String url = String.format("%s/payments", DalvoMex.restApiUrl);

    MLRequest request = new MLRequest.Builder()
            .url(url)
            .method(MLRequest.Method.POST)
            .body(MLRequest.Body.from(batch))
            .headers(MLHeaders.defaultHeaders())
            .build();

    // No callback is attached to the command.
    return Command.createCommand(request, null);
  }
}
