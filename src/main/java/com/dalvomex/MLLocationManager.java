/*
 * Obtains one device location fix asynchronously and reports it, or a timeout error, to a callback
 * posted on the main handler. A listener on the best enabled provider and a scheduled timeout race
 * for a shared flag; whichever sets it first decides the outcome, and both remove the listener.
 * Fixes are merged into a process-wide best location by age and accuracy rules, and that best
 * location is what the callback receives.
 */
package com.dalvomex;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.dalvomex.exception.MLExceptionHandler;

import java.util.concurrent.TimeUnit;

public final class MLLocationManager {

  private MLLocationManager() {}

  private static final int TWO_MINUTES = 1000 * 60 * 2;

  private static Location  sCurrentBestLocation;

  public static void getCurrentLocationInBackground(long timeoutInMilliseconds,
      LocationCallback callback) {
    // No accuracy or power requirement, so getBestProvider may pick any enabled provider.
    Criteria criteria = new Criteria();
    criteria.setAccuracy(Criteria.NO_REQUIREMENT);
    criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
    getCurrentLocationInBackground(timeoutInMilliseconds, criteria, callback);
  }

  public static void getCurrentLocationInBackground(long timeoutInMilliseconds, Criteria criteria,
      final LocationCallback callback) {
    DalvoMex.checkContext();
    // Checked and set under its own monitor, so the callback is reached at most once: either for
    // the first fix or for the timeout, never both.
    final DataObject < Boolean > findLocation = new DataObject<Boolean>();
    findLocation.setValue(false);
    final LocationManager locationManager =
        (LocationManager) DalvoMex.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    final LocationListener locationListener = new LocationListener() {

      @Override
      public void onLocationChanged(Location location) {
        if (location != null) {
          if (isBetterLocation(location, sCurrentBestLocation)) {
            // Static and shared across calls, so the reported point can be a fix from an earlier
            // request when the new one is not judged better.
            sCurrentBestLocation = location;
          }
          synchronized (findLocation) {
            if (findLocation.getValue()) {
              return;
            }
            findLocation.setValue(true);
          }
          // Stops updates after the first fix, since only one result is reported.
          locationManager.removeUpdates(this);
          DalvoMex.workerThread.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
              MLGeoPoint geoPoint = new MLGeoPoint(sCurrentBestLocation.getLatitude(),
                  sCurrentBestLocation.getLongitude());
              callback.internalDone(geoPoint, null);
            }
          });
        }
      }

      @Override
      public void onProviderDisabled(String provider) {}

      @Override
      public void onProviderEnabled(String provider) {}

      @Override
      public void onStatusChanged(String provider, int status, Bundle extras) {}
    };


    // Scheduled before updates are requested, so even with no usable provider the callback still
    // gets the timeout error.
    DalvoMex.getScheduledExecutor().schedule(new Runnable() {
      @Override
      public void run() {
        locationManager.removeUpdates(locationListener);
        boolean found;
        synchronized (findLocation) {
          found = findLocation.getValue();
          findLocation.setValue(true);
        }
        if (!found) {
          DalvoMex.workerThread.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
              callback.internalDone(null, MLExceptionHandler
                  .queryLocationTimeout("Fetch location time out."));
            }
          });
        }
      }
    }, timeoutInMilliseconds, TimeUnit.MILLISECONDS);

    String bestProvider = locationManager.getBestProvider(criteria, true);
    // With no enabled provider matching the criteria nothing is requested, and only the timeout
    // reports.
    if (bestProvider != null) {
      // Zero minimum time and distance ask for every update the provider produces.
      locationManager.requestLocationUpdates(bestProvider, 0, 0, locationListener);
    }
  }

  private static boolean isBetterLocation(Location location, Location currentBestLocation) {
    if (currentBestLocation == null) {
      return true;
    }

    // Check whether the new location fix is newer or older
    final long timeDelta = location.getTime() - currentBestLocation.getTime();
    // TWO_MINUTES is 120000 ms; a fix more than that newer wins outright, and one more than that
    // older loses outright.
    final boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
    final boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
    final boolean isNewer = timeDelta > 0;

    if (isSignificantlyNewer) {
      return true;
    } else if (isSignificantlyOlder) {
      return false;
    }

    // Check whether the new location fix is more or less accurate
    final int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
    final boolean isLessAccurate = accuracyDelta > 0;
    final boolean isMoreAccurate = accuracyDelta < 0;
    final boolean isSignificantlyLessAccurate = accuracyDelta > 200;

    // Check whether the old location and the new location are from
    // the same provider
    final boolean isFromSameProvider =
        isSameProvider(location.getProvider(), currentBestLocation.getProvider());

    // Example: same provider, 30 s newer, 150 m worse accuracy is not more accurate and is less
    // accurate, but not beyond 200, so it is accepted; at 250 m worse it is rejected.
    if (isMoreAccurate) {
      return true;
    } else if (isNewer && !isLessAccurate) {
      return true;
    } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
      return true;
    }

    return false;
  }

  private static boolean isSameProvider(String provider1, String provider2) {
    // Two null providers count as the same provider.
    if (provider1 == null) {
      return provider2 == null;
    }
    return provider1.equals(provider2);
  }
}
