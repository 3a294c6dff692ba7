/*
 * Turns a Location into a short place label off the main thread using Android's Geocoder, then
 * hands the label, possibly null, to a listener on the main thread.
 */
package com.galsalio.sdk.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ReverseGeocodingTask extends AsyncTask<Location, Void, String> {

    private Geocoder geocoder;

    private ReverseGeocodingListener listener;


    public interface ReverseGeocodingListener {
        void onLocationReceived(String locationName);
    }


    public ReverseGeocodingTask(ReverseGeocodingListener listener, Context context) {
        this.listener = listener;
        this.geocoder = new Geocoder(context, Locale.getDefault());
    }


    @Override
    protected String doInBackground(Location... loc) {
        // Only loc[0] is used, and with no address or an IOException the result stays null. For
        // example, locality "Lyon" with country code "FR" gives "Lyon, FR"; without a locality,
        // the country name takes its place.
        String locationName = null;
        List<Address> addresses = null;

        try {
            addresses = geocoder.getFromLocation(loc[0].getLatitude(),
                    loc[0].getLongitude(), 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(addresses != null && addresses.size() > 0) {
            Address address = addresses.get(0);
            locationName = String.format("%s, %s",
                    address.getLocality() != null ? address.getLocality() : address.getCountryName(),
                    address.getCountryCode());
        }

        return locationName;
    }


    @Override
    protected void onPostExecute(String locationName) {
        // Runs on the main thread and passes a null name on unchanged.
        if(listener != null) {
            listener.onLocationReceived(locationName);
        }
    }
}
