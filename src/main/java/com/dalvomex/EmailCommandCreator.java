/*
 * Builds the command that sends a templated email: a POST of the email's saving form to the
 * send-by-provider mail path, run by a single-success task for the callback.
 */
package com.dalvomex;

import com.dalvomex.utils.Validator;

import java.util.Map;

import org.json.JSONObject;

class EmailCommandCreator
{
  public static Command constructSendEmail(MLEmail email,
                                           SendEmailCallback callback)
  {
    // Template name and sender must be set and at least one recipient listed; an empty recipient
    // list also throws NullPointerException.
    Validator.assertNotNull(email.getTemplateName(), "Email TemplateName");
    Validator.assertNotNull(email.getFrom(), "Email From");
    if(email.getTos().isEmpty()){
      throw new NullPointerException("Email To can not be empty.");
    }

    String url = String.format("%s/mails/sendByProvider",
        DalvoMex.restApiUrl);

    JSONObject jsonObject = email.toObjectForSaving();

    Map<String, String> headers = MLHeaders.defaultHeaders();

    MLRequest request = new MLRequest.Builder().url(url)
        .method(MLRequest.Method.POST)
        .body(MLRequest.Body.from(jsonObject))
        .headers(headers).build();

    return Command.createCommand(request,
        new TaskSingleSuccess(
            callback)
        );
  }
}
