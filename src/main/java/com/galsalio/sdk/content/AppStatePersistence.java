/*
 * Stores the order of bundle IDs in SharedPreferences as one comma-separated string.
 * getBundleOrder parses that string back into a list, and both public setters build the string and
 * pass it to one private writer.
 */
package com.galsalio.sdk.content;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.CharBundle;

import java.util.ArrayList;
import java.util.List;

public class
        AppStatePersistence
{
    public static final String TAG = DefaultLogger.makeLogTag(AppStatePersistence.class);

    private static final String BUNDLE_ORDER = "BUNDLE_ORDER";
    private static final String USER_ID = "USER_ID";
    private static final String USER_MCC = "USER_MCC";

    private SharedPreferences mPrefs;

    public AppStatePersistence(SharedPreferences prefs)
    {
        mPrefs = prefs;
    }

    public List<Integer> getBundleOrder()
    {
        // Returns an empty list when nothing is stored or the value is empty. Any entry that is
        // not an integer makes Integer.parseInt throw NumberFormatException.
        String bundleIds = mPrefs.getString(BUNDLE_ORDER, null);

        DefaultLogger.d(TAG, "bundle order=" + bundleIds);

        List<Integer> idList = new ArrayList<Integer>();

        if (bundleIds == null || bundleIds.length() == 0)
            return idList;

        String[] ids = bundleIds.split(",");
        for(int i = 0; i < ids.length; i++)
        {
            idList.add(Integer.parseInt(ids[i]));
        }

        return idList;
    }

    public void setBundleIdOrder(List<Integer> bundleIds)
    {
        // TextUtils.join writes each Integer with toString, so the IDs [3, 7, 12] are stored as
        // "3,7,12".
        setBundleOrder(TextUtils.join(",",bundleIds));
    }

    public void setBundleOrder(List<CharBundle> bundles)
    {
        StringBuilder buffer = new StringBuilder();
        boolean first = true;

        // Builds the same format from each bundle's ID, putting a comma before every ID except the
        // first. An empty list stores "", which getBundleOrder reads back as an empty list.
        for(CharBundle bundle : bundles)
        {
            if(!first)
                buffer.append(',');
            buffer.append(Integer.toString(bundle.getId()));
            first = false;
        }

        setBundleOrder(buffer.toString());
    }
    private void setBundleOrder(String bundleIds)
    {
        DefaultLogger.d(TAG, "setBundleOrder " + bundleIds);
        // commit writes synchronously, so the new order can be read right after this call returns.
        mPrefs.edit().putString(BUNDLE_ORDER, bundleIds).commit();
    }

}
