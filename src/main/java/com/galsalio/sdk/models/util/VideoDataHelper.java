/*
 * Builds a JSON object from a VideoData with its title and location, the default locale as a
 * language-country tag and a tags array that is always empty. A JSONException is printed, and the
 * object is returned with whatever fields were already set.
 */
package com.galsalio.sdk.models.util;

import com.galsalio.sdk.models.VideoData;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoDataHelper {

  public static JSONObject getJsonFromVideo(VideoData video) {

    JSONObject json = new JSONObject();

    try {
      json.put("title", video.getTitle());
      json.put("location", video.getLocation());
      // Joined with a hyphen, so an English default locale for the US gives "en-US".
      String language = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
      json.put("language", language);

      JSONArray tagsJson = new JSONArray();
      json.put("tags", tagsJson);

    } catch (JSONException e) {
      e.printStackTrace();
    }

    return json;
  }
}
