/*
 * Maps one row of the bundle_category table through ORMLite, linking a bundle id to a category id
 * with a featured flag and an order value. The database generates the id on insert.
 */
package com.galsalio.sdk.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "bundle_category")
public class BundleCategoryJoin {

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    public boolean isFeatured;
    @DatabaseField
    public int order;
    @DatabaseField
    public int bundleId;
    @DatabaseField
    public int categoryId;

    public int getCategoryId() {
        return categoryId;
    }

    public int getBundleId() {
        return bundleId;
    }
}
