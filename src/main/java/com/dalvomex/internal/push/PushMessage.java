/*
 * Represents one pushed message parsed from JSON, made of a group id (gid), a message id (mid) and
 * its text (msg). A gid of 1 marks a public message and 0 a private one.
 */
package com.dalvomex.internal.push;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessage {

    public static final int TYPE_PRIVATE = 0;
    public static final int TYPE_PUBLIC = 1;
    private static final String KEY_GID = "gid";
    private static final String KEY_MID = "mid";
    private static final String KEY_MSG = "msg";
    /**
     * Stays -1 until fromJSONObject fills it, and -1 is treated as private.
     */
    private int gid = -1;
    private long messageId;
    private String message;

    public PushMessage() {
    }

    public int getGid() {
        return gid;
    }

    public long getMessageId() {
        return messageId;
    }

    public String getMessage() {
        return message;
    }

    /**
     * All three keys are required; a missing key or a value of the wrong type makes the getters
     * throw JSONException, so no partial message is returned.
     */
    public static PushMessage fromJSONObject(JSONObject jsonObject) throws JSONException {
        PushMessage message = new PushMessage();

        message.messageId = jsonObject.getLong(KEY_MID);
        message.gid = jsonObject.getInt(KEY_GID);
        message.message = jsonObject.getString(KEY_MSG);

        return message;
    }

    public boolean isPublic() {
        // Any other gid, including -1, counts as private.
        return gid == TYPE_PUBLIC;
    }

    @Override
    public String toString() {
        return "PushMessage{" +
                "gid=" + gid +
                ", messageId=" + messageId +
                ", message='" + message + '\'' +
                '}';
    }
}
