/*
 * Keeps one best location while recording is on. recordLocation switches between
 * startReceivingLocationUpdates, which seeds mLocation from the newest last-known fix of each
 * enabled provider and subscribes the shared listener on the main looper, and
 * stopReceivingLocationUpdates, which unsubscribes it. The listener then replaces mLocation by its
 * GPS-first rule and drives the Listener's indicator. getLocation returns null whenever recording
 * is off, though mLocation is kept.
 */
package com.galsalio.sdk.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.galsalio.sdk.logging.DefaultLogger;

/**
 * Records the device location from the network and GPS providers while asked to, and hands out
 * the latest fix (or the last known one, until a fix arrives).
 */
public class ZLocationManager {

    private static final String TAG = DefaultLogger.makeLogTag(ZLocationManager.class);
    /**
     * Network comes first; when seeding, a later provider wins only with a strictly newer fix, so
     * on equal times the network fix stays.
     */
    private static final String[] PROVIDERS = {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};

    public interface Listener {
        void showGpsOnScreenIndicator(boolean hasSignal);

        void hideGpsOnScreenIndicator();
    }

    private final Context mContext;
    private final Listener mListener;
    private LocationManager mLocationManager;
    private Location mLocation;
    private boolean mRecording = false;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // A fix at exactly 0,0 is dropped and does not turn the indicator on.
            if (location.getLatitude() != 0.0 || location.getLongitude() != 0.0) {
                // A GPS fix replaces anything and network fixes replace each other, but once a GPS
                // fix is held network fixes no longer replace it.
                if (mLocation == null || LocationManager.GPS_PROVIDER.equals(location.getProvider())
                        || !LocationManager.GPS_PROVIDER.equals(mLocation.getProvider())) {
                    mLocation = location;
                }
                mListener.showGpsOnScreenIndicator(true);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (LocationManager.GPS_PROVIDER.equals(provider)) {
                // Only the GPS provider's status moves the indicator: on for AVAILABLE, off for
                // any other status.
                mListener.showGpsOnScreenIndicator(status == android.location.LocationProvider.AVAILABLE);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (LocationManager.GPS_PROVIDER.equals(provider)) {
                mListener.hideGpsOnScreenIndicator();
            }
        }
    };

    public ZLocationManager(Context context, Listener listener) {
        mContext = context;
        mListener = listener;
    }

    public void recordLocation(boolean recordLocation) {
        // Repeated calls with the same value do nothing, so updates are requested only once per
        // start.
        if (mRecording == recordLocation) {
            return;
        }
        mRecording = recordLocation;
        if (recordLocation) {
            startReceivingLocationUpdates();
        } else {
            stopReceivingLocationUpdates();
        }
    }

    public Location getLocation() {
        return mRecording ? mLocation : null;
    }

    private void startReceivingLocationUpdates() {
        if (mContext == null) {
            return;
        }
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (mLocationManager == null) {
            return;
        }
        for (String provider : PROVIDERS) {
            try {
                // A disabled provider is neither seeded nor subscribed, and enabling it later has
                // no effect until the next start.
                if (!mLocationManager.isProviderEnabled(provider)) {
                    continue;
                }
                Location last = mLocationManager.getLastKnownLocation(provider);
                if (last != null && (mLocation == null || last.getTime() > mLocation.getTime())) {
                    mLocation = last;
                }
                // At most one update per 1000 ms with no minimum distance, delivered on the main
                // thread.
                mLocationManager.requestLocationUpdates(provider, 1000, 0F, mLocationListener, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                // A missing permission or an unknown provider only skips that provider.
                DefaultLogger.w(TAG, "no location from " + provider + " - " + e.getMessage());
            }
        }
        // The indicator starts on if any fix is held, including one kept from an earlier
        // recording.
        mListener.showGpsOnScreenIndicator(mLocation != null);
    }

    private void stopReceivingLocationUpdates() {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationListener);
        }
        mListener.hideGpsOnScreenIndicator();
    }
}
