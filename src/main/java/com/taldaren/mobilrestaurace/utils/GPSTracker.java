package com.taldaren.mobilrestaurace.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Tells whether a location provider is on and gives the last fix it knows.
 */
public class GPSTracker {

    LocationManager locationManager;
    boolean canGetLocation = false;

    public GPSTracker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Checks the GPS and network providers. Returns the last known fix of one that is on, or null.
     */
    public Location getLocation() {
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        canGetLocation = gps || network;
        Location location = null;
        if (gps) {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if (location == null && network) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return location;
    }

    /**
     * False when neither the GPS nor the network provider was on at the last getLocation.
     */
    public boolean canGetLocation() {
        return canGetLocation;
    }
}
