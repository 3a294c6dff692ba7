package com.galsalio.sdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galsalio.sdk.db.util.TableBuilder;
import com.galsalio.sdk.logging.DefaultLogger;

import java.util.List;

/**
 * Single SQLite database holding the video, liker and chat tables.
 */
public class VideoDatabase extends SQLiteOpenHelper {

	private static final String TAG = DefaultLogger.makeLogTag(VideoDatabase.class);
	
	private static VideoDatabase INSTANCE = null;

	/**
	 * Get the video databases -- will be a single entity 
	 * 
	 * @return INSTANCE of the database
	 */
	public static synchronized VideoDatabase getInstance(Context ctx) {
		if (INSTANCE == null) {
			INSTANCE = new VideoDatabase(ctx);
		}
		return INSTANCE;
	}

	/**
	 * Constructor
	 * @param context
	 */
	private VideoDatabase(Context context) {
		// The version here must match the target in onCreate and the steps in onUpgrade.
		super(context, "zoobecam.db", null, GalsalioProvider.DATABASE_VERSION);
	}
	
    @Override
    public void onCreate(SQLiteDatabase db) {
    	// tables are empty - upgrade them all
    	onUpgrade(db, 0, GalsalioProvider.DATABASE_VERSION);
    }

	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion == newVersion) {
			return; // nothing to upgrade

		} else if (oldVersion < 5) {
			// initial upgrade to 5 creates the video table
			updateToV5(db);

		} else if (newVersion > oldVersion) {
			// upgrade video table
			DefaultLogger.w(TAG, 
			        "Database is update to date : upgrading from version " +  oldVersion + " to " + newVersion);
			
			// Adds only the video columns introduced after oldVersion. Example: upgrading from 11
			// to 16 adds the columns marked 12 to 16.
			List<TableBuilder.KeyData> upgradeKeys = GalsalioTable.Video.getTable().getNewKeys(oldVersion, newVersion);
			for (TableBuilder.KeyData key : upgradeKeys) {

				// format default
				String defaultString = key.defaultValue == null? "" :  " DEFAULT " + key.defaultValue;
			
				// format alter statement 
				String sql = "ALTER TABLE video ADD COLUMN " + key.key + " " + key.type + defaultString + ";";
				DefaultLogger.i(TAG, sql);
				// run the statement
				db.execSQL(sql);
			}
		}
		
	    // check if we need to upgrade to 12
        if (oldVersion < 12) {
        	updateToV12(db);
        }
        
        // check if we need to upgrade to 15
        if (oldVersion < 15) {
        	updateToV15(db);
        }
	}

	/**
	 * Create the video table.  
	 * 
	 * @param db
	 */
    private void updateToV5(SQLiteDatabase db) {
        // create SQL
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS video (");
        for (TableBuilder.KeyData key : GalsalioTable.Video.getTable().getKeys()) {
            // Each column ends in ", ", and the UNIQUE clause that follows closes the list, so the
            // SQL stays valid.
            sql.append(key.key + " " + key.type + ", ");
        }
        // A second insert with the same hash replaces the earlier row instead of failing.
        sql.append("UNIQUE (" + "hash" + ") ON CONFLICT REPLACE)");
        
        // run SQL
        db.execSQL(sql.toString());
    }

    /**
     * Upgrade database to version 12 
     * @param db
     */
    private void updateToV12(SQLiteDatabase db) {
        // create SQL
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS videolikerdata (");
        for (TableBuilder.KeyData key : GalsalioTable.VideoLikerData.getTable().getKeys()) {
            sql.append(key.key + " " + key.type + ", ");
        }
        // Uniqueness covers the pair, so one liker per video is kept; repeats replace the row.
        sql.append("UNIQUE (" + "hash" + ", " + "likerUname" + ") ON CONFLICT REPLACE)");
        
        // run SQL
        db.execSQL(sql.toString());
    }
    
    /**
     * Upgrade database to version 15
     * 
     * @param db
     */
    private void updateToV15(SQLiteDatabase db) {
        {
            StringBuilder sql = new StringBuilder();
            sql.append("CREATE TABLE IF NOT EXISTS " + ChatTable.Conversation.TABLE_NAME + " (");
            for (TableBuilder.KeyData key : ChatTable.Conversation.getTable().getKeys()) {
                sql.append(key.key + " " + key.type + ", ");
            }
            sql.append("UNIQUE (" + ChatTable.Conversation.KEY_CONVERSATION_ID + ") ON CONFLICT REPLACE)");
            
            // run SQL
            db.execSQL(sql.toString());
        }
        
        {
            StringBuilder sql = new StringBuilder();
            sql.append("CREATE TABLE IF NOT EXISTS " + ChatTable.Message.TABLE_NAME + " (");
            for (TableBuilder.KeyData key : ChatTable.Message.getTable().getKeys()) {
                sql.append(key.key + " " + key.type + ", ");
            }
            sql.append("UNIQUE (" + ChatTable.Message.KEY_MESSAGE_ID + ") ON CONFLICT REPLACE)");
            
            // run SQL
            db.execSQL(sql.toString());
        }
    }
    
    /**
     * Delete the databse
     * @param ctx - gets the context
     */
    public static void deleteDatabase(Context ctx, String name) {
        // The name must be "zoobecam.db" to remove this database.
        ctx.deleteDatabase(name);
    }
}
