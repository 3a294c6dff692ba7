/*
 * Stores a persistent integer counter under one key in the SDK's shared preferences. increment
 * reads the current value and then writes that value plus one.
 */
package com.galsalio.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.galsalio.sdk.core.GalsalioContext;

public class SharedPrefsCounter {

    private SharedPreferences prefs;
    private String key;

    public SharedPrefsCounter(Context context, String key) {
        this.prefs = GalsalioContext.getInstance().getConfiguration().getSharedPrefs(context);
        this.key = key;
    }

    public void increment() {
        set(get()+1);
    }

    public int get() {
        // A key that has never been set reads as 0.
        return prefs.getInt(key, 0);
    }

    private void set(int x) {
        // commit writes synchronously, so the new value is on disk when this returns.
        prefs.edit().putInt(key, x).commit();
    }

    public void reset() {
        set(0);
    }
}
