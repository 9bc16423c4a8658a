/*
 * Requests the current location through MLLocationManager with a timeout and a callback. It checks
 * that a simulated GPS fix reaches the callback as an MLGeoPoint, and that no fix before a short
 * timeout yields a TIMEOUT error with its message.
 */
package com.dalvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.dalvomex.exception.MLException;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

public class LocationTest extends SdkTestBase {

    /**
     * JUnit builds a new instance for each test, so each test gets an empty slot. The callback
     * stores either the point or the error in it.
     */
    private final AtomicReference<Object> outcome = new AtomicReference<>();

    private final LocationCallback callback = new LocationCallback() {
        public void done(MLGeoPoint geoPoint, MLException e) {
            outcome.set(e != null ? e : geoPoint);
        }
    };

    @Test
    public void locationFromTheHostReachesTheCallbackAsGeoPoint() {
        start(options());
        // Grants fine location to the app before the request, so the request reaches the location
        // manager.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The long timeout leaves time for the fix simulated below to be delivered first.
        MLLocationManager.getCurrentLocationInBackground(10000, callback);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(31.23);
        location.setLongitude(121.47);
        location.setTime(System.currentTimeMillis());
        // The fix carries the current time and the given coordinates. The callback receives
        // exactly those coordinates.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        MLGeoPoint point = (MLGeoPoint) await(outcome);
        assertEquals(31.23, point.getLatitude(), 0);
        assertEquals(121.47, point.getLongitude(), 0);
    }

    @Test
    public void noLocationBeforeTheTimeoutGivesTimeoutError() {
        start(options());
        // Nothing supplies a fix, so the 50 timeout expires and the callback gets the TIMEOUT code
        // and the fixed message.
        MLLocationManager.getCurrentLocationInBackground(50, callback);
        MLException e = (MLException) await(outcome);
        assertEquals(MLException.TIMEOUT, e.getCode());
        assertEquals("Fetch location time out.", e.getMessage());
    }
}
