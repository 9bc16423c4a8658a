/*
 * Wraps a push server reply made of a "ret" result code and an optional "data" object.
 * parseMessages turns data's "msgs" array into PushMessage objects, and the constants name the
 * known result codes. A reply counts as successful only when its code is 0.
 */
package com.dalvomex.internal.push;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushResponse {

    /**
     * 拉取私有消息
     *
     * {"ret", 0, "data" :
     * {"msgs":[
     *    {
     *      "gid":0,
     *      "mid":70987505226563,
     *      "msg":"Message sent via REST API 3"
     *    },
     *    {
     *      "gid":0,
     *      "mid":70987508768259,
     *      "msg":"Message sent via REST API 5"
     *    }
     * ]}
     * }
     *
     * 拉取公有消息
     *
     * {"ret", 0, "data" :
     * {"msgs":[
     *    {
     *      "gid":1,
     *      "mid":70987505226563,
     *      "msg":"Public message"
     *    },
     *    {
     *      "gid":1,
     *      "mid":70987508768259,
     *      "msg":"Public message"
     *    }
     * ]}
     * }
     *
     * 异常响应,
     * {"ret","xxx"}
     * 主要异常:
     * {"ret","1001"} 消息节点不存在
     */

    private static final String KEY_RET = "ret";
    private static final String KEY_DATA = "data";
    private static final String KEY_MESSAGES = "msgs";

    public static final int SUCCESS = 0;
    public static final int NODE_NOT_FOUND = 1001;
    public static final int CHANNEL_NOT_FOUND = 65532;
    public static final int ILLEGAL_TOKEN = 65533;
    public static final int ILLEGAL_ARGUMENTS = 65534;
    public static final int INTERNAL_ERROR = 65535;

    /**
     * Stays -1 until parsed, a value that matches none of the code constants.
     */
    private int code = -1;
    private JSONObject data;

    public PushResponse() {
    }

    public static PushResponse fromJSONObject(JSONObject jsonObject) throws JSONException {
        PushResponse response = new PushResponse();

        // "ret" is required; Android's org.json also turns a numeric string such as "1001" into
        // 1001.
        response.code = jsonObject.getInt(KEY_RET);
        if (jsonObject.has(KEY_DATA)) {
            // optJSONObject yields null when "data" is not an object, leaving data null just as
            // when the key is absent.
            response.data = jsonObject.optJSONObject(KEY_DATA);
        }
        return response;
    }

    public boolean isSuccess() {
        return code == SUCCESS;
    }

    public JSONObject getData() {
        return data;
    }

    /**
     * With no data this returns an empty list; with data, "msgs" is required and a single
     * malformed entry throws JSONException for the whole call. Messages keep their array order.
     */
    public List<PushMessage> parseMessages() throws JSONException {
        List<PushMessage> messageList = new ArrayList<>();
        if (null != data) {
            JSONArray messages = data.getJSONArray(KEY_MESSAGES);
            int count = messages.length();
            for (int i = 0; i < count; i++) {
                JSONObject message = messages.getJSONObject(i);
                PushMessage pushMessage = PushMessage.fromJSONObject(message);
                messageList.add(pushMessage);
            }
        }
        // Callers get a read-only view, so adding to or removing from the result throws
        // UnsupportedOperationException.
        return Collections.unmodifiableList(messageList);
    }

    public int getCode() {
        return code;
    }
}
