/*
 * Stores and reads user background records through the shared helper that OpenHelperManager hands
 * out. The constructor takes the helper and destroy releases it, so each instance should be
 * destroyed once when it is no longer needed. Reads return the newest rows first, and
 * getValidBackgrounds keeps only those whose file still exists.
 */
package com.galsalio.sdk.content.db;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.UserBackground;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper around our database. 
 * This class helps simplify our database interaction
 * so we don't have to do it all over the place.
 */
public class UserBackgroundDatabase {

    public final static String TAG = DefaultLogger.makeLogTag( UserBackgroundDatabase.class );

    private GalsalioDatabaseHelper mHelper;
    
    /**
     * Create a new instance of our database
     * @param context
     */
    public UserBackgroundDatabase( Context context ) throws IllegalArgumentException {
        if ( mHelper == null ) {
            mHelper = OpenHelperManager.getHelper( context, GalsalioDatabaseHelper.class );
        }
    }

    /**
     * Close our database
     */
    public void destroy() {        
        if( mHelper != null ) {
            // Clearing the field afterwards turns a second destroy call into a no-op, so the
            // helper is released once per instance.
            OpenHelperManager.releaseHelper();
            mHelper = null;
        }
    }
    
    public List<UserBackground> getUserBackgrounds(int count) {
        List<UserBackground> recentBgs = null;
        try {
            Dao<UserBackground, Integer> dao = mHelper.getRecentBackgoundDao();
            // A descending id order gives newest first: with count 3 and ids 1 to 5, the result is
            // 5, 4, 3.
            recentBgs = dao.query( dao.queryBuilder().orderBy( "id", false ).limit(Long.valueOf(count)).prepare() );
        } catch (SQLException e) {
            e.printStackTrace();
            // On a query failure this returns an empty list rather than null, so callers can loop
            // over it directly.
            recentBgs = new ArrayList<UserBackground>();
        }
        return recentBgs;
    }

    public List<UserBackground> getValidBackgrounds(int count) {
        ArrayList<UserBackground> stageArr = new ArrayList<UserBackground>();
        List<UserBackground> recentBgs = getUserBackgrounds(count);
        for (UserBackground recentBg : recentBgs) {
            File file = new File(recentBg.filename);
            // Missing files are dropped, so the result can be shorter than count.
            if (file.exists()) stageArr.add(recentBg);
        }
        return stageArr;
    }
    
    public void addBackground(UserBackground bg) {
        try {
            mHelper.getRecentBackgoundDao().create(bg);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    
    public void clear() {
        try {
            mHelper.eraseRecentBackgrounds();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
