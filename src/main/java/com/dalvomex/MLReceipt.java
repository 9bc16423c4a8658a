/*
 * Base for store receipts: subclasses give a platform name and the receipt JSON, and toRest wraps
 * both into a request body.
 */
package com.dalvomex;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MLReceipt {
    private static final String TAG = "ML[MLReceipt]";

    public static final String PLATFORM_GOOGLE_PLAY = "GooglePlay";

    public static final String PLATFORM_AMAZON_STORE = "Amazon";

    private static final String KEY_PLATFORM = "platform";

    private static final String KEY_RECEIPT = "receipt";

    abstract String getPlatform();
    
    abstract JSONObject getReceipt();

    JSONObject toRest() {
        JSONObject json = new JSONObject();
        try {
            MLLog.i(TAG, getPlatform());

            json.put(KEY_PLATFORM, getPlatform());
            // The receipt JSON text is encoded with the platform default charset, then Base64 with
            // Android's DEFAULT flags, which insert line breaks.
            json.put(KEY_RECEIPT, Base64.encodeToString(getReceipt().toString().getBytes(), Base64.DEFAULT));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json;
    }
}
