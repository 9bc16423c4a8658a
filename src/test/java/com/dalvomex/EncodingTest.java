/*
 * Checks that values passed through MLEncoder with the pointer strategy and back through MLDecoder
 * come out equal. It covers each typed value the codec handles, and lists and maps that nest them.
 * Every check goes through roundTrip: it encodes the value, hands the result to the decoder as a
 * JSON value, and returns what the decoder rebuilds.
 */
package com.dalvomex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The MLEncoder/MLDecoder rules that saves, fetches and queries rest on. */
public class EncodingTest extends SdkTestBase {
    /**
     * The single strategy used for every encode in these tests. The pointer check below shows that
     * an object encoded with it comes back holding only its class name and id.
     */
    private static final PointerEncodingStrategy POINTER = PointerEncodingStrategy.getInstance();

    private static Object roundTrip(Object value) {
        Object json = MLEncoder.encode(value, POINTER);
        // A result that is neither a JSONObject nor a JSONArray, such as a plain number, goes
        // through JSONObject.wrap before it is decoded.
        return MLDecoder.get().decode(json instanceof JSONObject || json instanceof JSONArray
                ? json : JSONObject.wrap(json));
    }

    @Test
    public void eachTypedValueRoundTrips() throws Exception {
        Date when = new Date(1434000000123L);
        JSONObject date = (JSONObject) MLEncoder.encode(when, POINTER);
        // The date becomes a typed object whose iso text is in UTC and keeps milliseconds, so the
        // trailing 123 of the millisecond value appears as .123.
        assertEquals("{\"__type\":\"Date\",\"iso\":\"2015-06-11T05:20:00.123Z\"}", date.toString());
        assertEquals(when, roundTrip(when));
        assertArrayEquals(new byte[]{0, 1, (byte) 255}, (byte[]) roundTrip(new byte[]{0, 1, (byte) 255}));
        MLGeoPoint point = (MLGeoPoint) roundTrip(new MLGeoPoint(-33.5, 151.25));
        assertEquals(-33.5, point.getLatitude(), 0);
        assertEquals(151.25, point.getLongitude(), 0);
        MLFile file = (MLFile) roundTrip(new MLFile("a.txt", "http://h/a.txt"));
        assertEquals("a.txt", file.getName());
        assertEquals("http://h/a.txt", file.getUrl());
        MLRelation<MLObject> relation = new MLRelation<>();
        relation.addKnownObject(MLObject.create("Member"));
        assertEquals("Member", ((MLRelation<?>) roundTrip(relation)).getTargetClass());
        // The pointer decodes to a hollow object: class name and id are set, but isDataAvailable
        // is false.
        MLObject pointer = (MLObject) roundTrip(MLObject.createWithoutData("Owner", "0123456789abcdef01234567"));
        assertEquals("Owner", pointer.getClassName());
        assertEquals("0123456789abcdef01234567", pointer.getObjectId());
        assertFalse(pointer.isDataAvailable());
        // The expected 7 is an int, so a small whole number decodes back as Integer 7. By contrast
        // 1L << 40 is too large for an int and stays a Long.
        assertEquals(7, roundTrip(7L));
        assertEquals(1L << 40, roundTrip(1L << 40));
        assertEquals(2.5, roundTrip(2.5));
    }

    @Test
    public void containersRoundTripWithTheirTypedValuesAndNulls() {
        Map<String, Object> inner = new HashMap<>();
        inner.put("when", new Date(0));
        inner.put("none", null);
        // The list mixes a number, a string, a map holding a Date and a null, and a nested list
        // holding a null, so typed values and nulls are checked at two depths.
        List<Object> list = Arrays.asList(1, "s", inner, Arrays.asList(true, null));
        @SuppressWarnings("unchecked")
        List<Object> back = (List<Object>) roundTrip(list);
        assertEquals(1, back.get(0));
        assertEquals("s", back.get(1));
        Map<?, ?> map = (Map<?, ?>) back.get(2);
        assertEquals(new Date(0), map.get("when"));
        // A null in a map or in a list decodes to JSONObject.NULL, not to Java null.
        assertEquals(JSONObject.NULL, map.get("none"));
        assertEquals(Arrays.asList(true, JSONObject.NULL), back.get(3));
    }
}
