package com.galsalio.sdk.content.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.galsalio.sdk.logging.DefaultLogger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Database Helper class to go with ORMLite.
 * <p/>
 * A Database helper represents the entry-point for all database operations. Provides access to DAO instances for all
 * database operations within the database and ensures creation/upgrade of database structure at the proper times.
 * <p/>
 * <p/>
 * To best utilize this class, create a subclass and register its models with {@link #registerModel(Class)}.
 * <p/>
 * <p/>
 * NOTE: Override of this class should include the Application Context in the getHelper call to ensure that a Singleton
 * of the helper is used across activities in the app. Do not use a static reference to the Helper, as it will leak the
 * app context; see Android Documentation
 */
public class BaseDatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Log tag shared by the helper's create, erase and upgrade messages.
     */
    public static final String TAG = DefaultLogger.makeLogTag(BaseDatabaseHelper.class);

    /**
     * Tables are created in registration order. Models must be registered before the database file
     * is first opened, because onCreate runs only once, for a new file.
     */
    private Collection<Class<?>> mModelClasses = new ArrayList<Class<?>>();

    /**
     * Map of database access objects. This gets reset when the connections are closed
     */
    private Map<Class<?>, Dao<?, ?>> mDaoMap = new HashMap<Class<?>, Dao<?, ?>>();

    public BaseDatabaseHelper(Context context, String databaseFilename, int databaseVersion) {
        // A null cursor factory makes SQLite use its default cursors.
        super(context, databaseFilename, null, databaseVersion);
    }

    /**
     * Register a model whose table is created in {@link #onCreate(SQLiteDatabase, ConnectionSource)}
     *
     * @param modelClass
     */
    public void registerModel(Class<?> modelClass) {
        mModelClasses.add(modelClass);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        DefaultLogger.i(TAG, "onCreate");
        try {
            for (Class<?> modelClass : mModelClasses) {
                // Tables that already exist are left untouched. The first failure stops the loop
                // and skips the remaining models.
                TableUtils.createTableIfNotExists(connectionSource, modelClass);
            }
        } catch (SQLException e) {
            DefaultLogger.e(TAG, "Can't create database", e);
            // onCreate cannot throw a checked exception. SQLiteOpenHelper runs onCreate inside a
            // transaction, so rethrowing rolls back tables already created in this call.
            throw new RuntimeException(e);
        }
    }

    /**
     * Callback for ORMLite upgrade; does nothing here
     *
     * @param sqLiteDatabase
     * @param connectionSource
     * @param oldVersion
     * @param newVersion
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    /**
     * Delete all rows from the given database table
     * <p/>
     * NOTE: make sure to protect against invalid parameters, such as null name
     *
     * @param modelClass
     */
    public void eraseTable(Class<?> modelClass) {
        DefaultLogger.i(TAG, "eraseTable");
        try {
            // This removes every row but keeps the table. A failure is logged and rethrown, so
            // callers do not assume the rows are gone.
            TableUtils.clearTable(connectionSource, modelClass);
        } catch (SQLException e) {
            DefaultLogger.e(TAG, "Can't erase table", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Get a Data Access Object (DAO) for a model class
     *
     * @param modelClass
     * @return
     * @throws SQLException
     */
    public Dao<?, ?> getDaoForClass(Class<?> modelClass) throws SQLException {

        Dao<?, ?> dao;
        // DAOs are cached per model class, so each class asks ORMLite for its DAO only once per
        // open connection.
        if (mDaoMap.containsKey(modelClass)) {
            dao = mDaoMap.get(modelClass);
        } else {
            dao = this.getDao(modelClass);
            mDaoMap.put(modelClass, dao);
        }

        return dao;
    }

    /**
     * Close the database connections and clear any cached DAOs.
     */
    @Override
    public void close() {
        super.close();
        // The map is replaced after closing so that DAOs bound to the closed connection are not
        // handed out once the helper is reopened.
        mDaoMap = new HashMap<Class<?>, Dao<?, ?>>();
    }
}
