/*
 * Immutable latitude/longitude pair compared by value, used as a query or field value.
 */
package com.dalvomex;

/**
 * A latitude/longitude pair, sent as {"__type":"GeoPoint","latitude","longitude"}.
 */
public class MLGeoPoint {
    private final double latitude;
    private final double longitude;

    public MLGeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Same coordinates, so MLCloudConfig.compareTo sees an unchanged point as unchanged.
     */
    @Override
    public boolean equals(Object o) {
        // Both coordinates are compared with ==, so a point equals another only when each value
        // matches exactly.
        return o instanceof MLGeoPoint && ((MLGeoPoint) o).latitude == latitude
                && ((MLGeoPoint) o).longitude == longitude;
    }

    @Override
    public int hashCode() {
        // Combines the two Double hashes as latitude hash × 31 + longitude hash, so swapping the
        // coordinates usually gives a different hash.
        return Double.valueOf(latitude).hashCode() * 31 + Double.valueOf(longitude).hashCode();
    }
}
