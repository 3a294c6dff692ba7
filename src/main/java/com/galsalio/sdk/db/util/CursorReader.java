/*
 * Reads values by column name from the cursor's current row and never moves the cursor, so the
 * caller must position it first. When getColumnIndex reports a missing column (index below zero),
 * each reader returns a default instead: null for text, 0 for the number types, and null for
 * enums.
 */
package com.galsalio.sdk.db.util;

import android.database.Cursor;

public class CursorReader {
    private Cursor cursor;

    public CursorReader(Cursor cursor) {
        this.cursor = cursor;
    }

    public String read(String key) {
        int index = cursor.getColumnIndex(key);

        if (index < 0) {
            return null;
        }

        return cursor.getString(index);
    }

    public int readInt(String key) {
        int index = cursor.getColumnIndex(key);

        if (index < 0) {
            return 0;
        }

        return cursor.getInt(index);
    }

    public long readLong(String key) {
        int index = cursor.getColumnIndex(key);

        if (index < 0) {
            return 0;
        }

        return cursor.getLong(index);
    }

    public float readFloat(String key) {
        int index = cursor.getColumnIndex(key);

        if (index < 0) {
            return 0.0f;
        }

        return cursor.getFloat(index);
    }

    /**
     * Returns null in three cases: the column is missing, the stored value is null (Enum.valueOf
     * throws NullPointerException on a null name), or the text matches no constant. For example,
     * "RED" read into an enum with no RED constant throws IllegalArgumentException, which is
     * caught, so null is returned.
     */
    public <T extends Enum<T>> T readEnum(String key, Class<T> enumType) {
        T ret = null;
        int index = cursor.getColumnIndex(key);

        if (index >= 0) {
            try {
                String val = cursor.getString(index);
                ret = Enum.valueOf(enumType, val);
            } catch (IllegalArgumentException ex) {
                // value not found for enum
            } catch (NullPointerException ex) {
                // value didn't exist
            }
        }

        return ret;
    }

}
