/*
 * Collects column definitions in call order, each with a name, an SQL type string, an optional
 * default and the schema version that introduced it. sinceVersion sets the version given to every
 * column added after it, so call order matters: sinceVersion(2).text("a") tags "a" with 2.
 * getProjection lists all column names for queries. getNewKeys picks the columns that an upgrade
 * between two versions must add. Type strings are stored as given, with no checking.
 */
package com.galsalio.sdk.db.util;

import java.util.ArrayList;
import java.util.List;

public class TableBuilder {
    /**
     * Columns added before any sinceVersion call get version 0, so getNewKeys never returns them
     * for an oldVersion of 0 or more.
     */
    private int curVersion = 0;
    private List<KeyData> keys = new ArrayList<KeyData>();

    public TableBuilder() {

    }

    public TableBuilder sinceVersion(int version) {
        curVersion = version;
        return this;
    }

    public TableBuilder text(String key) {
        return add(key, "TEXT", curVersion);
    }

    public TableBuilder text(String key, String defaultVal) {
        return add(key, "TEXT", curVersion, defaultVal);
    }

    public TableBuilder integer(String key) {
        return add(key, "INTEGER", curVersion);
    }

    /**
     * The default is kept as text, so 5 is stored as "5".
     */
    public TableBuilder integer(String key, int defaultVal) {
        return add(key, "INTEGER", curVersion, Integer.toString(defaultVal));
    }

    public TableBuilder real(String key) {
        return add(key, "REAL", curVersion);
    }

    /**
     * The type string goes into the definition verbatim, for types the other helpers don't cover.
     */
    public TableBuilder other(String key, String type) {
        return add(key, type, curVersion);
    }

    private TableBuilder add(String key, String type, int version) {
        keys.add(new KeyData(key, type, version));
        return this;
    }

    private TableBuilder add(String key, String type, int version, String defaultVal) {
        keys.add(new KeyData(key, type, version, defaultVal));
        return this;
    }

    /**
     * Returns the builder's own list, so changes the caller makes to it also change later
     * projections and upgrades.
     */
    public List<KeyData> getKeys() {
        return keys;
    }

    /**
     * Get keys that are new between oldVersion (exclusive) and newVersion (inclusive).
     */
    public List<KeyData> getNewKeys(int oldVersion, int newVersion) {
        ArrayList<KeyData> upgradeKeys = new ArrayList<KeyData>();

        for (KeyData cur : keys) {
            // Example: columns at versions 1, 2 and 3 with oldVersion 1 and newVersion 3 give the
            // columns at 2 and 3, in the order they were added.
            if (cur.version > oldVersion && cur.version <= newVersion) {
                upgradeKeys.add(cur);

            }

        }

        return upgradeKeys;
    }

    /**
     * Get projection string array for queries.
     * @return String[]
     */
    public String[] getProjection() {
        String[] projection = new String[keys.size()];

        int index = 0;
        for (KeyData cur : keys) {
            // The projection keeps the order in which the columns were added.
            projection[index++] = cur.key;

        }

        return projection;
    }

    /**
     * A plain holder with public mutable fields; defaultValue stays null when no default was
     * given.
     */
    public static class KeyData {
        public String key;
        public String type;
        public int version = 0;
        public String defaultValue;

        public KeyData(String key, String type) {
            this.key = key;
            this.type = type;
        }

        public KeyData(String key, String type, int version) {
            this.key = key;
            this.type = type;
            this.version = version;
        }

        public KeyData(String key, String type, int version, String defaultVal) {
            this.key = key;
            this.type = type;
            this.version = version;
            this.defaultValue = defaultVal;
        }
    }
}
