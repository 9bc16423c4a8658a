/*
 * Callback for an MLGeoPoint result: internalDone passes the point and any error on to done.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

public abstract class LocationCallback extends MLCallback<MLGeoPoint> {

    @Override
    final void internalDone(MLGeoPoint result, MLException e) {
        done(result, e);
    }

    public abstract void done(MLGeoPoint geoPoint, MLException e);
}
