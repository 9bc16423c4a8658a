/*
 * Holds an email to be sent through a server-side template (template name, sender, recipients) and
 * builds its JSON request body.
 */
package com.dalvomex;

import com.dalvomex.exception.MLExceptionHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An email sent through a server-side template (POST mails/sendByProvider).
 */
public class MLEmail {
    private final String templateName;
    private final String from;
    private final List<String> tos = new ArrayList<String>();

    public MLEmail(String templateName, String from, Collection<String> tos) {
        this.templateName = templateName;
        this.from = from;
        // A null collection leaves the recipient list empty. The elements are copied, so later
        // changes to the caller's collection do not reach this list.
        if (tos != null) {
            this.tos.addAll(tos);
        }
    }

    String getTemplateName() {
        return templateName;
    }

    String getFrom() {
        return from;
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    Collection<String> getTos() {
        return tos;
    }

    /**
     * The request body: {"templateName", "from", "tos":[…]}.
     */
    JSONObject toObjectForSaving() {
        // org.json's put drops a key whose value is null, so a null templateName or from is left
        // out of the body.
        try {
            return new JSONObject()
                    .put("templateName", templateName)
                    .put("from", from)
                    .put("tos", new JSONArray(tos));
        } catch (JSONException e) {
            // The checked JSONException is turned into the exception that encodeJsonError returns,
            // labelled "email", and that exception is thrown.
            throw MLExceptionHandler.encodeJsonError("email", e);
        }
    }
}
