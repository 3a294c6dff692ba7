/*
 * Checks LocationFetcher.getLocation through Robolectric's location manager. With no provider
 * enabled, the callback gets a null location; with GPS enabled and a last known fix, the callback
 * gets that fix. fetch starts a request and runs the paused main looper until the callback has
 * fired, so each fetch finishes before the assertions after it.
 */
package com.galsalio.sdk.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The place a saved video is tagged with (J8): a fix from the device, or nothing after the polls. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LocationFetcherTest {

    /**
     * One-element array set by the callback: a null field means no callback yet, while an array
     * holding null means the callback came with no location.
     */
    private Location[] result;

    private void fetch() throws InterruptedException {
        result = null;
        LocationFetcher.getLocation(RuntimeEnvironment.getApplication(), new LocationFetcher.LocationCallback() {
            @Override
            public void onLocation(Location l, String locName) {
                result = new Location[]{l};
            }
        });
        // Up to 50 rounds of 250 ms of looper time, 12.5 s in all, each with a short real sleep so
        // work on other threads can post back.
        for (int i = 0; i < 50 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(20);
        }
    }

    @Test
    public void aFixArrivingWhileRecordingIsDeliveredAndNoProviderGivesNull() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Fine location permission is granted before both fetches.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));

        // With both providers off, the callback still fires, but with a null location.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        fetch();
        assertNotNull(result);
        assertNull(result[0]);

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.2);
        fix.setLongitude(16.37);
        fix.setTime(System.currentTimeMillis());
        // The fix is set as the GPS provider's last known location, and the second fetch returns
        // it, as its latitude shows.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        fetch();
        assertNotNull(result);
        assertEquals(48.2, result[0].getLatitude(), 1e-6);
    }
}
