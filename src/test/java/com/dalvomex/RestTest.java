/*
 * Sends raw requests through MLRestHandler to the StandInServer and checks both the replies and
 * what the server stored. The to helper joins the server's base URL with a path and adds the SDK's
 * default headers. assertCode runs a call that must throw and compares the MLException code with
 * the expected one.
 */
package com.dalvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLUndefinedException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** MLRestHandler's raw requests and DalvoMex.checkSDKConnection against the stand-in. */
public class RestTest extends SdkTestBase {
    private final MLRestHandler handler = new MLRestHandler();

    @Before
    public void startSdk() {
        start(options());
    }

    private MLRequest.Builder to(String path) {
        return new MLRequest.Builder().url(server.baseUrl() + "/" + path).headers(MLHeaders.defaultHeaders());
    }

    @Test
    public void rawRequestsCreateReadBatchAndDelete() throws Exception {
        JSONObject created = handler.requestJSONObject(to("classes/Raw").post()
                .body(MLRequest.Body.from(new JSONObject().put("name", "raw"))).build());
        String id = created.getString("objectId");
        String read = handler.requestString(to("classes/Raw/" + id).get().build());
        assertEquals("raw", new JSONObject(read).getString("name"));
        // A batch body lists sub-requests, each with a method, path and body. The reply is an
        // array with one entry per sub-request.
        JSONObject batch = new JSONObject().put("requests", new JSONArray()
                .put(new JSONObject().put("method", "PUT").put("path", "classes/Raw/" + id)
                        .put("body", new JSONObject().put("name", "cooked"))));
        JSONArray replies = handler.requestJSONArray(to("batch").post().body(MLRequest.Body.from(batch)).build());
        assertTrue(replies.getJSONObject(0).has("updatedAt"));
        // server.object reads the stored record directly, so this checks that the batch took
        // effect and not just that a reply came back.
        assertEquals("cooked", server.object("Raw", id).getString("name"));
        handler.requestVoid(to("classes/Raw/" + id).delete().build());
        assertNull(server.object("Raw", id));
    }

    @Test
    public void rawRequestErrorsCarryTheServersCode() {
        // A well-formed id that no row has. It gives OBJECT_NOT_FOUND, whereas the malformed "1"
        // below gives INVALID_OBJECT_ID.
        String absent = "0123456789abcdef01234567";
        assertCode(MLException.OBJECT_NOT_FOUND, () -> handler.requestJSONObject(to("classes/Raw/" + absent).build()));
        assertCode(MLException.INVALID_OBJECT_ID, () -> handler.requestString(to("classes/Raw/1").build()));
        assertCode(MLException.OBJECT_NOT_FOUND, () -> handler.requestVoid(to("classes/Raw/" + absent).delete().build()));
        // No headers are added here, so the request carries neither the application id nor the
        // key.
        MLRequest.Builder noKeys = new MLRequest.Builder().url(server.baseUrl() + "/classes/Raw/" + absent);
        assertCode(MLException.APPID_AND_KEY_NOT_MATCHED, () -> handler.requestJSONObject(noKeys.build()));
        // This context answers 503 with a two-byte empty JSON object that has no code. The handler
        // then reports the code of a default MLUndefinedException.
        server.context("busy", ex -> {
            ex.sendResponseHeaders(503, 2);
            ex.getResponseBody().write("{}".getBytes());
            ex.close();
        });
        assertCode(new MLUndefinedException().getCode(), () -> handler.requestVoid(to("busy").delete().build()));
    }

    /**
     * Runnable cannot throw the checked MLException, which is why this interface exists.
     */
    private interface Call {
        void run() throws MLException;
    }

    private static void assertCode(int code, Call call) {
        try {
            call.run();
            // fail throws an AssertionError, which is not an MLException, so a call that returns
            // normally escapes the catch and fails the test.
            fail();
        } catch (MLException e) {
            assertEquals(code, e.getCode());
        }
    }

    @Test
    public void checkSDKConnectionLogsSuccessOnCode118() {
        // Logs are cleared first so that the first entry under the tag is the one from this check,
        // which is logged asynchronously.
        ShadowLog.clear();
        DalvoMex.checkSDKConnection();
        waitFor(() -> !ShadowLog.getLogsForTag("DalvoMex").isEmpty());
        assertEquals("SDK 成功连接到你的云端应用！", ShadowLog.getLogsForTag("DalvoMex").get(0).msg);
    }
}
