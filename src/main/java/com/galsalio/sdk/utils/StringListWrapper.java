/*
 * Gives one read-only size/get view over either a List<String> or a JSONArray, whichever the
 * constructor received. If the source passed in is null, size() returns 0 and get() returns null.
 */
package com.galsalio.sdk.utils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class StringListWrapper {

    private List<String> stringList;
    private JSONArray jsonArray;

    public StringListWrapper(List<String> sl) {
        this.stringList = sl;
    }

    public StringListWrapper(JSONArray ja) {
        this.jsonArray = ja;
    }

    public int size() {
        return stringList != null ? stringList.size() : (jsonArray != null ? jsonArray.length() : 0);
    }

    public String get(int i) {
        String result = null;

        if (stringList != null) {
            result = stringList.get(i);

        } else if (jsonArray != null) {
            try {
                // A JSONException, for example from an out-of-range index, gives null instead of
                // throwing. An out-of-range index in the list branch throws instead.
                result = jsonArray.getString(i);

            } catch (JSONException e) {
            }
        }

        return result;
    }
}
