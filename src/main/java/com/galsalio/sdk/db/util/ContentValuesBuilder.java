/*
 * Wraps an Android ContentValues in a chainable builder, where a null String or enum is stored as
 * an explicit SQL null through putNull.
 */
package com.galsalio.sdk.db.util;

import android.content.ContentValues;

/**
* Helper to avoid putting null strings.
*/
public class ContentValuesBuilder {
    private ContentValues values = null;

    public ContentValuesBuilder() {
        this.values = new ContentValues();

    }

    /**
     * Wraps the caller's ContentValues, so later puts change that same object and get returns it.
     */
    public ContentValuesBuilder(ContentValues values) {
        this.values = values;

    }

    public ContentValuesBuilder put(String key, String val) {
        if (val == null) {
            values.putNull(key);

        } else {
            values.put(key, val);
        }

        return this;
    }

    public ContentValuesBuilder put(String key, int val) {
        values.put(key, val);
        return this;
    }

    public ContentValuesBuilder put(String key, long val) {
        values.put(key, val);
        return this;
    }


    public ContentValuesBuilder put(String key, float val) {
        values.put(key, val);
        return this;
    }


    /**
     * Stores the constant's name(); a null enum is passed on as a null String, which ends as
     * putNull.
     */
    public <T extends Enum<T>> ContentValuesBuilder put(String key, T val) {
        return put(key, (val == null) ? null : val.name());
    }

    public ContentValues get() {
        return values;
    }
}
