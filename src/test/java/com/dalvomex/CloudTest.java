/*
 * Drives cloud functions, cloud config and its key observers, and receipt and subscription calls
 * against the fake server that SdkTestBase provides. Each test first puts state on the server,
 * then starts the SDK with options(). It then calls a background API whose callback writes its
 * error or its result into one AtomicReference. That reference goes to await or waitFor.
 */
package com.dalvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLUndefinedException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class CloudTest extends SdkTestBase {

    /** The callback's result, or its error when it failed. */
    private static <T> Object call(String name, Map<String, ?> params) {
        // One slot holds either outcome, so callers tell a failure apart by casting to
        // MLException.
        AtomicReference<Object> out = new AtomicReference<>();
        MLCloudManager.callFunctionInBackground(name, params, new FunctionCallback<T>() {
            @Override
            public void done(T result, MLException e) {
                // A non-null error wins over the result.
                out.set(e != null ? e : result);
            }
        });
        return await(out);
    }

    @Test
    public void cloudFunctionResultsArriveDecodedAndUnknownFunctionFails() {
        // The fake function gets the call parameters as a JSONObject: with a=2, b=3 and who=Ada it
        // returns sum 5 and who "Ada".
        server.function("sum", body -> {
            JSONObject p = (JSONObject) body;
            return Map.of("sum", p.optInt("a") + p.optInt("b"), "who", p.optString("who"));
        });
        server.function("range", body -> {
            List<Integer> out = new ArrayList<>();
            // For n=3 the loop yields 0, 10 and 20.
            for (int i = 0; i < ((JSONObject) body).optInt("n"); i++) out.add(i * 10);
            return out;
        });
        // The SDK starts only after both functions are on the server.
        start(options());
        Map<String, Object> params = new HashMap<>();
        params.put("a", 2);
        params.put("b", 3);
        params.put("who", "Ada");
        // The JSON reply comes back decoded as a plain Map, so it equals a Map.of built locally.
        assertEquals(Map.of("sum", 5, "who", "Ada"), call("sum", params));
        assertEquals(Arrays.asList(0, 10, 20), call("range", Collections.singletonMap("n", 3)));
        // No function named "nothing" was registered, so the call must fail with SCRIPT_ERROR.
        Object error = call("nothing", params);
        assertEquals(MLException.SCRIPT_ERROR, ((MLException) error).getCode());
    }

    private static Object getConfig() {
        AtomicReference<Object> out = new AtomicReference<>();
        MLCloudConfigManager.getInBackground(new ConfigCallback() {
            @Override
            public void done(MLCloudConfig config, MLException e) {
                out.set(e != null ? e : config);
            }
        });
        return await(out);
    }

    @Test
    public void cloudConfigReadsEachKindAndKeepsItOnDisk() throws Exception {
        start(options());
        // This Date and the "Date" value's ISO string must be the same instant to the millisecond,
        // or the getDate check below fails.
        Date date = new Date(1700000000123L);
        server.config("s", "text");
        server.config("i", 42);
        // 1L << 40 is beyond int range, so this checks that a long survives without truncation.
        server.config("l", 1L << 40);
        server.config("d", 2.5);
        server.config("b", true);
        // Typed values use a "__type" marker, which getDate, getMLGeoPoint and getMLFile must turn
        // back into objects.
        server.config("date", new JSONObject().put("__type", "Date").put("iso", "2023-11-14T22:13:20.123Z"));
        server.config("list", new JSONArray().put("x").put(7));
        server.config("map", new JSONObject().put("k", "v"));
        server.config("geo", new JSONObject().put("__type", "GeoPoint").put("latitude", 1.5).put("longitude", -2.25));
        server.config("file", new JSONObject().put("__type", "File").put("name", "a.png").put("url", "http://h/a.png"));
        MLCloudConfig fetched = (MLCloudConfig) getConfig();
        // Dropping the in-memory copy makes getCurrentCloudConfig rebuild from what was stored on
        // disk. The loop then checks that both the fetched config and the reloaded one hold every
        // kind.
        MLCloudConfig.clearInMemory();
        for (MLCloudConfig config : Arrays.asList(fetched, MLCloudConfig.getCurrentCloudConfig())) {
            assertEquals("text", config.getString("s", null));
            assertEquals(42, config.getInt("i", 0));
            assertEquals(1L << 40, config.getLong("l", 0));
            assertEquals(2.5, config.getDouble("d", 0), 0);
            assertTrue(config.getBoolean("b", false));
            assertEquals(date, config.getDate("date", null));
            assertEquals(Arrays.asList("x", 7), config.getList("list", null));
            assertEquals(Map.of("k", "v"), config.getMap("map", null));
            MLGeoPoint geo = config.getMLGeoPoint("geo", null);
            assertEquals(1.5, geo.getLatitude(), 0);
            assertEquals(-2.25, geo.getLongitude(), 0);
            MLFile file = config.getMLFile("file", null);
            assertEquals("a.png", file.getName());
            assertEquals("http://h/a.png", file.getUrl());
        }
    }

    @Test
    public void emptyCloudConfigIsNotFound() {
        start(options());
        // The server holds no config keys here, so the fetch fails with OBJECT_NOT_FOUND instead
        // of returning an empty config.
        assertEquals(MLException.OBJECT_NOT_FOUND, ((MLException) getConfig()).getCode());
    }

    /**
     * Each notification adds one to the given counter, so a test can count calls per observer.
     */
    private static ValueChangedCallback counting(AtomicInteger count) {
        return new ValueChangedCallback() {
            @Override
            public void done(MLCloudConfig config) {
                count.incrementAndGet();
            }
        };
    }

    @Test
    public void refreshNotifiesOnlyObserversOfChangedKeysUntilRemoved() throws Exception {
        server.config("a", 1);
        server.config("b", new JSONObject().put("__type", "GeoPoint").put("latitude", 1).put("longitude", 2));
        start(options());
        // Waits for the config loaded at start, so the later refreshes have a value of "a" to
        // compare against.
        waitFor(() -> MLCloudConfig.getCurrentCloudConfig().getInt("a", 0) == 1);
        // Clears any observers already registered, so only the counters below are notified.
        MLCloudConfigManager.removeAllObservers();
        AtomicInteger a1 = new AtomicInteger(), a2 = new AtomicInteger(), b = new AtomicInteger();
        ValueChangedCallback first = counting(a1);
        MLCloudConfigManager.observeKeyInBackground("a", first);
        MLCloudConfigManager.observeKeyInBackground("a", counting(a2));
        // "b" never changes in this first refresh, so its observer must stay at zero.
        MLCloudConfigManager.observeKeyInBackground("b", counting(b));
        server.config("a", 2);
        MLCloudConfigManager.refreshKeysInBackground();
        // Both observers of the changed key "a" are notified once, and the stored value becomes 2.
        waitFor(() -> a1.get() == 1 && a2.get() == 1);
        assertEquals(2, MLCloudConfig.getCurrentCloudConfig().getInt("a", 0));
        assertEquals(0, b.get());

        // Removing only the first observer leaves a2 as the sole listener for "a", so a1 stays at
        // 1 after the next change.
        MLCloudConfigManager.removeObserver("a", first);
        server.config("a", 3);
        MLCloudConfigManager.refreshKeysInBackground();
        waitFor(() -> a2.get() == 2);
        assertEquals(1, a1.get());

        // After removing every observer, only "later" listens, on "b". So when both keys change,
        // a2 stays at 2 and b stays at 0.
        MLCloudConfigManager.removeAllObservers();
        AtomicInteger later = new AtomicInteger();
        MLCloudConfigManager.observeKeyInBackground("b", counting(later));
        server.config("a", 4);
        server.config("b", new JSONObject().put("__type", "GeoPoint").put("latitude", 4).put("longitude", 2));
        // This refresh names the keys to reload instead of refreshing all of them.
        MLCloudConfigManager.refreshKeysInBackground(Arrays.asList("a", "b"));
        waitFor(() -> later.get() == 1);
        assertEquals(2, a2.get());
        assertEquals(0, b.get());
    }

    private static MLException verify(String receiptId) {
        AtomicReference<MLException> out = new AtomicReference<>();
        // Success gives a null error, so a call count is needed to tell "callback ran with null"
        // from "callback not run yet".
        AtomicInteger calls = new AtomicInteger();
        MLReceiptManager.verifyReceiptInBackground(new MLAmazonReceipt("user-1", receiptId), new VerifyReceiptCallback() {
            @Override
            public void done(MLException e) {
                out.set(e);
                calls.incrementAndGet();
            }
        });
        waitFor(() -> calls.get() == 1);
        return out.get();
    }

    @Test
    public void receiptIsVerifiedOnlyWhenPaid() {
        start(options());
        // Only "r-paid" is marked paid, so verifying any other receipt must fail.
        server.markPaid("r-paid");
        assertNull(verify("r-paid"));
        MLException unpaid = verify("r-unpaid");
        // The unpaid receipt fails with the MLUndefinedException subtype, not just any
        // MLException.
        assertTrue(unpaid instanceof MLUndefinedException);
    }

    private static Object subscription(String id, String token) {
        AtomicReference<Object> out = new AtomicReference<>();
        MLReceiptManager.getSubscriptionInBackground(id, token, new RequestCallback<JSONObject>() {
            @Override
            public void done(JSONObject result, MLException e) {
                out.set(e != null ? e : result);
            }
        });
        return await(out);
    }

    @Test
    public void subscriptionReturnsTheStoredRecordOrAnError() throws Exception {
        start(options());
        // The record is keyed by the app's package name, product "gold" and token "tok-1", so
        // another token must miss.
        server.subscription(context.getPackageName(), "gold", "tok-1",
                new JSONObject().put("expiryTimeMillis", "1700000000000").put("autoRenewing", true));
        JSONObject record = (JSONObject) subscription("gold", "tok-1");
        assertEquals("1700000000000", record.getString("expiryTimeMillis"));
        assertTrue(record.getBoolean("autoRenewing"));
        // Token "tok-2" has no record, so the call fails with OBJECT_NOT_FOUND.
        assertEquals(MLException.OBJECT_NOT_FOUND, ((MLException) subscription("gold", "tok-2")).getCode());
    }
}
