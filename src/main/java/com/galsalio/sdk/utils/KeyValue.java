/*
 * Reads and writes boolean flags in the app's private shared preferences file named by
 * GalsalioConstants. A null context or an empty key makes getValue return false and putValue do
 * nothing. apply writes to disk in the background, but the in-memory preferences change at once,
 * so a read that follows sees the new value.
 */
package com.galsalio.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galsalio.sdk.config.GalsalioConstants;

public class KeyValue {

    public static final String IS_LOGIN_ALREADY_SHOWN = "IS_LOGIN_ALREADY_SHOWN";

    public static boolean getValue(Context ctx, String paramKey) {
        boolean value = false;

        if (ctx != null && !TextUtils.isEmpty(paramKey)) {
            SharedPreferences prefs = ctx.getSharedPreferences(GalsalioConstants.GALSALIO_SHARED_PREFS, Context.MODE_PRIVATE);
            value = prefs.getBoolean(paramKey, false);
        }

        return value;
    }

    public static void putValue(Context ctx, String paramKey, boolean value) {
        if (ctx != null && !TextUtils.isEmpty(paramKey)) {
            SharedPreferences prefs = ctx.getSharedPreferences(GalsalioConstants.GALSALIO_SHARED_PREFS, Context.MODE_PRIVATE);
            prefs.edit().putBoolean(paramKey, value).apply();
        }
    }
}
