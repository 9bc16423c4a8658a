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
}
