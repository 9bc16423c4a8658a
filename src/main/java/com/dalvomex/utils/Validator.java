package com.dalvomex.utils;

import com.dalvomex.exception.MLException;

import org.json.JSONObject;

import java.util.Collection;

/**
 * Argument checks that throw unchecked exceptions, and the check that turns a server error body
 * into an MLException.
 */
public final class Validator {

    private Validator() {
    }

    public static void assertNotNull(Object object, String name) {
        // Allows empty values; only null is rejected.
        assertNotNull(object, name, true);
    }

    /**
     * With allowEmpty false, an empty String or Collection is rejected as well.
     */
    public static void assertNotNull(Object object, String name, boolean allowEmpty) {
        if (object == null) {
            throw new IllegalArgumentException(name + " must not be null.");
        }
        // Only CharSequence and Collection are checked for emptiness; an empty Map or array still
        // passes.
        if (!allowEmpty && ((object instanceof CharSequence && ((CharSequence) object).length() == 0)
                || (object instanceof Collection && ((Collection<?>) object).isEmpty()))) {
            throw new IllegalArgumentException(name + " must not be empty.");
        }
    }

    public static void assertFalse(boolean condition, String message) {
        if (condition) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void assertNotLargerThan(int value, int max, String name) {
        // A value equal to max passes; only a larger one fails.
        if (value > max) {
            throw new IllegalArgumentException(name + " must not be larger than " + max + ".");
        }
    }

    public static void assertIsPositiveNumberOrZero(long value, String name) {
        // Zero passes; only negative values fail.
        if (value < 0) {
            throw new IllegalArgumentException(name + " must be zero or more.");
        }
    }

    /**
     * Returns null for a reply that is not an error; otherwise an MLException with the server's
     * errorCode and errorMessage.
     */
    public static MLException validate(JSONObject json) {
        // A reply counts as an error only when it has errorCode; errorMessage alone is not enough.
        if (json == null || !json.has("errorCode")) {
            return null;
        }
        // A non-numeric errorCode becomes OTHER_CAUSE, and a missing errorMessage becomes "".
        return new MLException(json.optInt("errorCode", MLException.OTHER_CAUSE), json.optString("errorMessage"));
    }
}
