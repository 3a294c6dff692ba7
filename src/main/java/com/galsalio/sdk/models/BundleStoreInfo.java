/*
 * Stores per-bundle purchase and store state in the ORMLite table bundle_store_join, keyed by
 * bundleId, along with the bundle's price strings and whether the user has seen it. CharBundle
 * creates one lazily from its own id, and its ownership, price and new flags read these fields.
 */
package com.galsalio.sdk.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.galsalio.sdk.logging.DefaultLogger;

@DatabaseTable(tableName = "bundle_store_join")
public class BundleStoreInfo {

    public static final String TAG = DefaultLogger.makeLogTag(BundleStoreInfo.class);

    /**
     * This is the table's primary key, so each bundle has at most one row.
     */
    @DatabaseField(id = true)
    private int bundleId;

    @DatabaseField
    public boolean purchased = false;

    @DatabaseField
    public String name;

    @DatabaseField
    public String price;

    @DatabaseField
    public String price_currency;

    @DatabaseField
    public String price_micro;

    @DatabaseField
    public boolean seen = false;

    public BundleStoreInfo() {
        // defaults
    }

    /**
     * Copies only the bundle id; price, name and flags keep their defaults until they are set or
     * loaded.
     */
    public BundleStoreInfo(CharBundle charBundle) {
        bundleId = charBundle.getId();
        DefaultLogger.i(TAG, "ctor - " + bundleId);
    }

    public int getBundleId() {
        return bundleId;
    }

    public void setBundleId(int id) {
        DefaultLogger.i(TAG, "setBundleId - " + id);
        bundleId = id;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    /**
     * Hashes only bundleId, price, purchased and seen, matching equals; 1231 and 1237 are the
     * values Boolean.hashCode uses. name, price_currency and price_micro play no part in either
     * method.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + bundleId;
        result = prime * result + ((price == null) ? 0 : price.hashCode());
        result = prime * result + (purchased ? 1231 : 1237);
        result = prime * result + (seen ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BundleStoreInfo other = (BundleStoreInfo) obj;
        if (bundleId != other.bundleId)
            return false;
        if (price == null) {
            if (other.price != null)
                return false;
        } else if (!price.equals(other.price))
            return false;
        if (purchased != other.purchased)
            return false;
        if (seen != other.seen)
            return false;
        return true;
    }

}
