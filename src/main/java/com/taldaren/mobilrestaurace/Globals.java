/*
 * Application-wide state shared between screens. The address string, login flag, stulc, db_name
 * and coordinates live here behind plain getters and setters. getTracker lazily creates and caches
 * one analytics Tracker per TrackerName.
 */
package com.taldaren.mobilrestaurace;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class Globals extends Application {
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();
    public static int GENERAL_TRACKER = 0;
    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }
    private static final String PROPERTY_ID = "UA-00000000-0";
    private static final String TAG = "MyApp";

    public String getAdrString() { return adrString;}

    public void setAdrString(String adrString) {
        this.adrString = adrString;
    }

    private String adrString = "";

    public boolean isLogged() {
        return logged;
    }

    public void setLogged(boolean logged) {
        this.logged = logged;
    }

    private boolean logged;

    public int getStulc() {
        return stulc;
    }

    public void setStulc(int stulc) {
        this.stulc = stulc;
    }

    private int stulc;

    public String getDb_name() {
        return db_name;
    }

    public void setDb_name(String db_name) {
        this.db_name = db_name;
    }

    private String db_name;

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    /**
     * Boxed Doubles stay null until set, so callers see null before any coordinate is stored.
     */
    private Double lat;

    public Double getLon() {
        return lon;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }

    private Double lon;




    /**
     * Synchronized, so concurrent callers never create two trackers for one name. APP_TRACKER is
     * built from the app_tracker XML and GLOBAL_TRACKER from PROPERTY_ID. Every other name, here
     * ECOMMERCE_TRACKER, is built from the global_tracker XML.
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker tracker = trackerId == TrackerName.APP_TRACKER ? analytics.newTracker(R.xml.app_tracker)
                    : trackerId == TrackerName.GLOBAL_TRACKER ? analytics.newTracker(PROPERTY_ID) :
                    analytics.newTracker(R.xml.global_tracker);
            mTrackers.put(trackerId, tracker);

        }
        return mTrackers.get(trackerId);
    }

}
