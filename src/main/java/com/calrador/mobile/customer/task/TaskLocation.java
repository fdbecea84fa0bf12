/*
 * Returns a best-effort last-known device location from a static LocationManager. It prefers the
 * network provider and falls back to GPS only when the network gives no cached fix. Each enabled
 * provider it consults is also asked for live updates through mLocationListener, which unregisters
 * on the first fix, so the request only refreshes the cache a later getLastKnownLocation call
 * reads. All state is static and shared, and each call overwrites the flags and the cached
 * location.
 */
package com.calrador.mobile.customer.task;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.location.LocationRequest;

public class TaskLocation {

    /**
     * Cached result. It is reset to null on each call where a provider is enabled. When none is
     * enabled, the previous value is returned unchanged.
     */
    static Location location;

    protected static LocationManager locationManager;

    // flag for GPS status
    public static boolean isGPSEnabled = false;

    // flag for network status
    static boolean isNetworkEnabled = false;

    // flag for whether a location provider is available
    static boolean canGetLocation = false;

    // The minimum distance to change Updates in meters
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 1; // 1 meters

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES =  1;

    /**
     * removeUpdates(this) drops every registration of this one listener, so a fix from either
     * provider stops both network and GPS updates.
     */
    private final static LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // one fix is enough for the next getLastKnownLocation
            locationManager.removeUpdates(this);
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };

    private LocationRequest mLocationRequest;



    /**
     * Must be called from a thread with a Looper, such as the main thread, because
     * requestLocationUpdates without a Looper argument delivers on the calling thread. Location
     * permission is also needed.
     */
    public static Location getLocation(Context context) {
        locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        try {
            locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);

            // getting GPS status
            isGPSEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            isNetworkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With both providers off, neither location nor canGetLocation is touched, so earlier
            // values are returned as they are.
            if (!isGPSEnabled && !isNetworkEnabled) {
                // no location provider is enabled
            } else {
                canGetLocation = true;
                // Clearing here keeps a stale fix from an earlier call from blocking the GPS
                // fallback below.
                location = null;
                // First get location from Network Provider
                if (isNetworkEnabled) {
                    // A 1 ms and 1 m threshold asks for nearly every fix, but the listener removes
                    // itself after the first one.
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, mLocationListener);
                    if (locationManager != null) {
                        location = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }
                // If GPS enabled, get latitude/longitude using GPS Services
                if (isGPSEnabled) {
                    // GPS is consulted only when the network produced no cached fix, for example
                    // when the network provider is disabled or has never located the device.
                    if (location == null) {
                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES, mLocationListener);

                        if (locationManager != null) {
                            location = locationManager
                                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A SecurityException thrown without location permission ends up here, leaving
            // location as it was at that moment, often null.
            e.printStackTrace();
        }

        // May be null. Callers must handle a missing fix.
        return location;
    }
}
