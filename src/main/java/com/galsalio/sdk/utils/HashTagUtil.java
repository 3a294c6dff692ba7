/*
 * Counts hashtags by stripping leading '#', comma and whitespace runs, then splitting on those
 * runs; "#a, #b c" gives 3.
 */
package com.galsalio.sdk.utils;

import android.text.TextUtils;

public class HashTagUtil {

    public static int getNumHashTags(String hashTag) {
        if (TextUtils.isEmpty(hashTag)) {
            return 0;
        }

        String cleanString = hashTag.trim().replaceAll("^[#,\\s]+", "");
        String[] hashTags = cleanString.split("[#,\\s]+");
        return hashTags.length;
    }
}
