/*
 * requestLocation first checks permission, then scans the enabled providers' cached fixes and
 * keeps the newest by time. Only when none is cached does it ask one provider, network first and
 * otherwise GPS, for a single update delivered on the main looper. fill writes latitude, longitude
 * and errorcode 0 into the shared GlobalApplication object, whether called from the scan or later
 * from the listener.
 */
package com.yh.album.basic.location;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.yh.album.app.GlobalApplication;
import com.yh.album.basic.permission.PermissionChecker;

/**
 * Fills GlobalApplication.mLocationData from the system location service: the newest last known
 * location, or else a single update. errorcode is 0 once a location is set and -1 while location
 * permission is missing or no provider is enabled.
 */
public class LocationProvider {

    private final Context appContext;
    private final LocationManager locationManager;

    private final LocationListener singleUpdateListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            fill(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationProvider(Context context) {
        appContext = context.getApplicationContext();
        locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressWarnings("MissingPermission")
    public void requestLocation() {
        PermissionChecker checker = new PermissionChecker(appContext);
        // Either fine or coarse permission is enough; -1 is set only when both are missing or
        // there is no location service.
        if (locationManager == null || (checker.lacksAnyPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                && checker.lacksAnyPermission(Manifest.permission.ACCESS_COARSE_LOCATION))) {
            GlobalApplication.mLocationData.errorcode = -1;
            return;
        }
        Location best = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            // Keeps the fix with the latest time; on a tie the provider listed first wins, since
            // the comparison is strict.
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        if (best != null) {
            fill(best);
            return;
        }
        // Falls back to GPS when network is off; if GPS is off as well, errorcode becomes -1
        // below.
        String provider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        if (!locationManager.isProviderEnabled(provider)) {
            GlobalApplication.mLocationData.errorcode = -1;
            return;
        }
        // The fix arrives later through singleUpdateListener; until then errorcode and the
        // coordinates keep whatever values they had.
        locationManager.requestSingleUpdate(provider, singleUpdateListener, Looper.getMainLooper());
    }

    private void fill(Location location) {
        LocationData data = GlobalApplication.mLocationData;
        data.lat = location.getLatitude();
        data.lon = location.getLongitude();
        data.errorcode = 0;
    }
}
