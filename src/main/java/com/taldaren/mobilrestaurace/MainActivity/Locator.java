/*
 * Gets one device position from the GPS and network providers, with a 15-second limit. The
 * constructor starts the timer and obtains the LocationManager. setOnResultsListener then stores
 * the callback and either fails at once, when both providers are off, or starts listening. The
 * first fix stops the updates, cancels the timer and reports the coordinates. If the timer runs
 * out first, it stops the updates and reports failure instead.
 */
package com.taldaren.mobilrestaurace.MainActivity;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

/**
 * Trida slouzici k lokalizaci zarizeni
 */
public class Locator implements LocationListener {
    LocationManager mLocationManager;
    Handler handler;
    Runnable runnable;
    GPSListener listener;


    /**
     * Konstruktor, ve kterem nastavime Handler, pokud se behem urciteho casu nenaleze pozice
     *
     * @param c
     */
    public Locator(Context c) {
        // The 15-second countdown starts here, at construction, not when the listener is set.
        SetTimeout();
        mLocationManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
    }

    // Interface, ktery rika, co se stane kdyz pozice bude nebo nebude nalezena
    public interface GPSListener {
        public void onLocationFound(double LonLat[]);

        public void onLocationFailed();
    }

    public void setOnResultsListener(GPSListener l) {
        listener = l;
        if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            mLocationManager.removeUpdates(this);
            handler.removeCallbacks(runnable);
            l.onLocationFailed();
        } else requestLocation();
    }

    private void SetTimeout() {
        // A Handler made with no arguments binds to the Looper of the constructing thread, so the
        // timeout runnable runs on that thread.
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                mLocationManager.removeUpdates(Locator.this);
                listener.onLocationFailed();
            }
        };
        handler.postDelayed(runnable, 15000);
    }


    public void requestLocation() {
        // A minimum time and distance of 0 ask for every update. Both providers feed the same
        // listener, and whichever delivers first decides the result.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
    }


    @Override
    public void onLocationChanged(Location location) {
        // Index 0 holds the latitude and index 1 the longitude.
        double latlon[] = new double[2];
        latlon[0] = location.getLatitude();
        latlon[1] = location.getLongitude();
        mLocationManager.removeUpdates(this);
        handler.removeCallbacks(runnable);
        listener.onLocationFound(latlon);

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
}
