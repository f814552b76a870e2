package com.taldaren.mobilrestaurace;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Plays the phone for the app under Robolectric: the stand-in server on the network, location
 * permission granted, GPS and network location on with a fix, and time that passes both for the
 * UI thread and for the app's background threads and timers.
 */
public final class Phone {
    public static final double PRAGUE_LAT = 50.0835, PRAGUE_LON = 14.4205;

    /** What the phone's geocoder names as the address of any position; null finds none. */
    public static String address;

    private static Location fix;
    private static long lastFix;

    private Phone() {
    }

    public static void start() throws Exception {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        gps(true);
        fix = null;
        address = null;
    }

    /** Turns the location providers on or off. */
    public static void gps(boolean on) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    /** From now on the GPS reports this position about once a second; null stops it. */
    public static void fix(Double lat, Double lon) {
        if (lat == null) {
            fix = null;
            return;
        }
        fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(10);
        lastFix = 0;
    }

    /** Lets the app run for the given time of the phone's clock. */
    public static void run(long ms) throws InterruptedException {
        long end = SystemClock.uptimeMillis() + ms;
        while (SystemClock.uptimeMillis() < end) {
            step();
        }
    }

    /**
     * Lets the app run until the condition holds before and after one more step, so that what the
     * UI thread was handed meanwhile has run; at most twice timeoutMs of real time for a slow machine.
     */
    public static void until(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.nanoTime() + 2 * timeoutMs * 1000000L;
        boolean held = false;
        while (System.nanoTime() < end) {
            boolean holds = condition.getAsBoolean();
            if (holds && held) return;
            held = holds;
            step();
        }
    }

    /**
     * Lets the app run until the background tasks it has started have run, and the tasks that
     * their results start on the UI thread too, so that a request nobody should make has been made
     * by then. The app runs its tasks one after another on AsyncTask's serial queue.
     */
    public static void tasksDone() throws InterruptedException {
        for (int round = 0; round < 2; round++) {
            final AtomicBoolean ran = new AtomicBoolean();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> ran.set(true));
            until(ran::get, 10000);
        }
    }

    private static void step() throws InterruptedException {
        if (fix != null && SystemClock.uptimeMillis() - lastFix >= 1000) {
            lastFix = SystemClock.uptimeMillis();
            fix.setTime(System.currentTimeMillis());
            LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
            shadowOf(lm).simulateLocation(new Location(fix));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(50);
    }
}
