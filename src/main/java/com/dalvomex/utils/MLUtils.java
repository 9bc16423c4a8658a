package com.dalvomex.utils;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public final class MLUtils {

    /**
     * ISO 8601 forms the server sends, tried in order: with milliseconds, then without.
     */
    private static final String[] ISO_PATTERNS = {"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ"};

    public enum Separator {
        /**
         * WAVE is the tilde separator.
         */
        COMMA(","), WAVE("~");

        private final String value;

        Separator(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }

    private MLUtils() {
    }

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    public static boolean equals(String a, String b) {
        // This is null-safe, and two nulls count as equal.
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isNotNullAndNotEmpty(String value) {
        // "" is false, but whitespace such as " " is true.
        return value != null && value.length() > 0;
    }

    public static boolean isAndroidM() {
        // M is API level 23.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isAndroidO() {
        // O is API level 26.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Parses an ISO 8601 date such as "2015-06-01T08:00:00.000Z"; returns null when it does not
     * parse.
     */
    public static Date stringToDate(String iso) {
        if (TextUtils.isEmpty(iso)) {
            return null;
        }
        // "Z" and "+08:00" become "+0000" and "+0800", the zone form that pattern letter Z reads.
        String text = iso.endsWith("Z") ? iso.substring(0, iso.length() - 1) + "+0000"
                : iso.replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        for (String pattern : ISO_PATTERNS) {
            // A new SimpleDateFormat is made per call because the class is not thread-safe.
            // Locale.US keeps the parse independent of the device locale.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                // parse(String) may stop before the end of the text, so trailing characters after
                // a match do not fail it.
                return format.parse(text);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }

    public static String getString(JSONObject jsonObject) {
        return jsonObject.toString();
    }

    public static String getString(JSONArray jsonArray) {
        return jsonArray.toString();
    }

    /**
     * Joins with commas, e.g. ["a", "b"] gives "a,b".
     */
    public static String joinCollection(Collection<String> collection) {
        // An empty collection gives "".
        return TextUtils.join(Separator.COMMA.value(), collection);
    }

    /**
     * Strings, booleans and numbers keep their type; nested objects and arrays go in as their
     * JSON text.
     */
    public static Bundle toBundle(JSONObject jsonObject) {
        Bundle bundle = new Bundle();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = jsonObject.opt(key);
            // JSON numbers arrive as Integer, Long or Double. Any other value, including other
            // Number types, falls through to putString.
            if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
            } else if (value != null && value != JSONObject.NULL) {
                bundle.putString(key, value.toString());
            }
        }
        return bundle;
    }

    /**
     * The given content type wins; then the type for the file extension; else
     * application/octet-stream.
     */
    public static String getMimeType(String name, String contentType) {
        if (!TextUtils.isEmpty(contentType)) {
            return contentType;
        }
        // Only the part after the last dot counts: "a.tar.GZ" looks up "gz". A trailing dot gives
        // an empty extension, which matches nothing.
        if (name != null && name.lastIndexOf('.') >= 0) {
            String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (type != null) {
                return type;
            }
        }
        return "application/octet-stream";
    }
}
