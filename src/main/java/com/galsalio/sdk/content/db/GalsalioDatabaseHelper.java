package com.galsalio.sdk.content.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.BundleStoreInfo;
import com.galsalio.sdk.models.UserBackground;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;

/**
 * Database Executive class
 * <p/>
 * This constructs, maintains and updates the database.
 */
public class GalsalioDatabaseHelper extends BaseDatabaseHelper {

    public final static String TAG = DefaultLogger.makeLogTag(GalsalioDatabaseHelper.class);

    private static final String DATABASE_NAME = "zoobedata.db";
    /**
     * Raising this number runs onUpgrade on existing installs; onCreate runs only for a new file.
     */
    private static final int DATABASE_VERSION = 15;

    public GalsalioDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, DATABASE_VERSION);

        // NOTE: for each @DatabaseTable defined in each library, register its table in the
        // helper instance. This will ensure the table gets created in onCreate over there
        this.registerModel(UserBackground.class);
        // Models are registered in the constructor, before the database is opened, so onCreate
        // creates both tables.
        this.registerModel(BundleStoreInfo.class);
    }

    ///
    /// Database Access Objects
    ///

    /**
     * Gets the data access object to for {@link com.galsalio.sdk.models.UserBackground}
     *
     * @return the data access object
     * @throws java.sql.SQLException
     */
    public Dao<UserBackground, Integer> getRecentBackgoundDao() throws SQLException {
        // The unchecked cast assumes the cached DAO belongs to this class with an Integer id.
        return (Dao<UserBackground, Integer>) getDaoForClass(UserBackground.class);
    }

    /**
     * Gets the data access object to for {@link com.galsalio.sdk.models.BundleStoreInfo}
     *
     * @return the data access object
     * @throws java.sql.SQLException
     */
    public Dao<BundleStoreInfo, Integer> getBundleStoreDao() throws SQLException {
        return (Dao<BundleStoreInfo, Integer>) getDaoForClass(BundleStoreInfo.class);
    }


    /**
     * Delete all rows from the given database table
     */
    public void eraseRecentBackgrounds() {
        eraseTable(UserBackground.class);
    }

    public void eraseStoreData() {
        eraseTable(BundleStoreInfo.class);
    }

    /**
     * Required callback for Upgrades
     *
     * @param sqLiteDatabase
     * @param connectionSource
     * @param oldVersion
     * @param newVersion
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        DefaultLogger.i(TAG, "onUpgrade - " + oldVersion + " to " + newVersion);

        // Upgrade to version 15: drop the old content tables
        if (newVersion >= 15 && oldVersion < 15) {
            // These are the table names from before version 15. Any upgrade that crosses version
            // 15 drops them.
            Collection<String> models = Arrays.asList("charstory", "charbundle", "charcategory",
                    "stage", "story_stage_join", "bundle_category", "bundle_feature");
            // The try wraps the whole loop, so the first DROP that fails stops the remaining ones.
            try {
                for (String s : models) {
                    // The bundle store DAO is used only for its connection; this statement does
                    // not touch that DAO's own table.
                    getBundleStoreDao().executeRaw("DROP TABLE IF EXISTS " + s);
                }
            } catch (SQLException e) {
                DefaultLogger.e(TAG, "Could not drop table - ", e);
            }
        }
    }
}
