/*
 * Writes a place name and coordinates onto a stored video record. The fix is fetched through
 * LocationFetcher and cached in static fields shared by all instances, so later saves reuse it
 * without fetching again. prepareLocation can warm the cache early; saveVideoLocation writes at
 * once when the cache is filled, otherwise onLocation writes once a fix arrives.
 */
package com.galsalio.sdk.video;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;

import com.galsalio.sdk.db.VideoDatabaseHelper;
import com.galsalio.sdk.db.util.ContentValuesBuilder;
import com.galsalio.sdk.location.LocationFetcher;
import com.galsalio.sdk.logging.DefaultLogger;

public class VideoLocationSaver implements LocationFetcher.LocationCallback {
	private static final String TAG = "VideoSaver";
	private Context context;
	private String videoId;
	VideoDatabaseHelper dbHelper = new VideoDatabaseHelper();

	/**
	 * A null location means no fix is cached yet; a callback with a null Location leaves it null,
	 * so the next call fetches again.
	 */
	protected static String location;
	protected static double lat;
	protected static double lon;

	public VideoLocationSaver(Context context) {
		this.context = context;
	}

	public void saveVideoLocation(String videoId) {
		DefaultLogger.i(TAG, "save");
		this.videoId = videoId;

		if (location == null) {
			getLocation();
		} else {
			DefaultLogger.d(TAG, "setting location from cached location - " + location);
			saveLocation();
		}
	}

	private void saveLocation() {
		DefaultLogger.i(TAG, "saveLocation");

		ContentValuesBuilder builder = new ContentValuesBuilder();
		// Coordinates are narrowed to float for the lat and long columns.
		ContentValues values = builder.put("loc", location)
				.put("lat", (float)lat)
				.put("long", (float)lon)
				.get();

		VideoDatabaseHelper.updateValues(context, videoId, values, null);
	}

	public void prepareLocation() {
		DefaultLogger.d(TAG, "prepareLocation");
		if (location == null) {
			getLocation();
		}
	}

	private void getLocation() {
		DefaultLogger.d(TAG, "getLocation");
		LocationFetcher.getLocation(context, this);
	}

	//////////////////////////////////////////////////////////
	// LocationFetcher.LocationCallback
	//////////////////////////////////////////////////////////

	@Override
	public void onLocation(Location fetchedLocation, String formattedLocation) {
		DefaultLogger.d(TAG, "onLocation");
		if (fetchedLocation != null) {
			location = formattedLocation;
			lat = fetchedLocation.getLatitude();
			lon = fetchedLocation.getLongitude();
			// Writes to the videoId last given to saveVideoLocation, which holds the most recent
			// request when the fix arrives.
			saveLocation();
		}
	}
}
