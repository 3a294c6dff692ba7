/*
 * Gathers one location fix by polling a ZLocationManager on a TimerUtil schedule, then
 * reverse-geocodes it and reports through LocationCallback at most once per start. getLocation
 * builds a fetcher and calls start. Each onTimer tick reads the manager's latest location, and the
 * first tick that finds one, or the last tick, runs onLocationReady. That stops the timer and
 * recording, then either reports nulls at once or hands the fix to ReverseGeocodingTask, whose
 * onLocationReceived delivers the fix and place name. cleanUp then drops the callback, manager and
 * context so the fetcher holds nothing further.
 */
package com.galsalio.sdk.location;

import android.content.Context;
import android.location.Location;

import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.utils.TimerUtil;

import java.lang.ref.WeakReference;

/**
 * Helper class to fetch/collect location data.  This is a one time collection.
 * After concluding the location fetcher should be ready to be garbage collected.
 * On success callback called with location data.
 * If it's unable to collect data you will still get a callback but
 * with null parameters.
 */
public class LocationFetcher implements ReverseGeocodingTask.ReverseGeocodingListener,
        ZLocationManager.Listener, TimerUtil.TimerCallback
{
    private static final String TAG = "Galsalio.LocationFetcher";
    /**
     * Handed to TimerUtil as the interval and number of polls; the tick TimerUtil flags as last
     * forces a result even when there is no fix.
     */
    private static final long POLL_INTERVAL = 250;
    private static final int POLL_COUNT = 8;

    /**
     * Held weakly so the fetcher does not keep an Activity alive while waiting; getContext returns
     * null once the context is collected or cleanUp clears it.
     */
    private WeakReference<Context> contextRef;
    private LocationCallback callback;
    private Location location;
    private ZLocationManager locationManager;
    private TimerUtil timer;
    /**
     * Guards onLocationReady so a tick arriving after the first result cannot stop things twice or
     * start a second geocoding task.
     */
    private boolean isLocationReady = false;

    public static interface LocationCallback {
        void onLocation(Location l, String locName);
    }

    public static void getLocation(Context context, LocationCallback callback) {
        new LocationFetcher(context, callback).start();
    }

    private LocationFetcher(Context context, LocationCallback callback) {
        contextRef = new WeakReference<Context>(context);
        this.callback = callback;
    }

    private Context getContext() {
        return contextRef.get();
    }

    public void start() {
        DefaultLogger.d(TAG, "start");
        isLocationReady = false;
        locationManager = new ZLocationManager(getContext(), this);
        timer = new TimerUtil(POLL_INTERVAL, POLL_COUNT);
        locationManager.recordLocation(true);
        timer.startTimer(this);
    }

    @Override
    public void showGpsOnScreenIndicator(boolean hasSignal) {
        DefaultLogger.d(TAG, "showGpsOnScreenIndicator - " + hasSignal + " / " +
                (locationManager.getLocation() != null));
    }

    @Override
    public void hideGpsOnScreenIndicator() {
        DefaultLogger.d(TAG, "hideGpsOnScreenIndicator");
    }

    @Override
    public void onTimer(int pollCount, boolean lastPoll) {
        location = locationManager.getLocation();
        DefaultLogger.d(TAG, "onTimer - " + pollCount + " - location ready?="
                + (location != null));
        if (location != null || lastPoll) {
            onLocationReady();
        }
    }

    private void onLocationReady() {
        DefaultLogger.d(TAG, "isLocationReady -- " + isLocationReady);

        if (!isLocationReady) {
            isLocationReady = true;
            timer.stopTimer();
            locationManager.recordLocation(false);

            if (location == null) {
                DefaultLogger.w(TAG, "null location");
                callback.onLocation(null, null);
                cleanUp();
            } else {
                DefaultLogger.i(TAG, "got location - " + location.getLatitude() + "," + location.getLongitude());
                new ReverseGeocodingTask(this, getContext()).execute(location);
            }
        }
    }

    @Override
    public void onLocationReceived(String locName) {
        DefaultLogger.d(TAG, "location received - " + locName);
        callback.onLocation(location, locName);
        cleanUp();
    }

    private void cleanUp() {
        callback = null;
        timer.stopTimer();
        locationManager = null;
        if (contextRef != null) {
            contextRef.clear();
        }
    }
}
