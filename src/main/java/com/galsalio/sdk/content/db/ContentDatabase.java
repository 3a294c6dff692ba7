package com.galsalio.sdk.content.db;

import android.content.Context;
import android.util.SparseArray;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.BundleStoreInfo;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.utils.FileUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Database layer for storing shop data received from the server, also store data associated with the Google Play 
 * in-app billing api. This class handles its own JSON caching by storing the raw JSON to file.
 *
 */
public class ContentDatabase {
	
	public static final String TAG = DefaultLogger.makeLogTag( ContentDatabase.class );

	private GalsalioDatabaseHelper mHelper;
	private File mJsonCacheFile;
	
	/**
	 * Setup shop data caching and open a connection to the database.
	 * @param context
	 */
	public ContentDatabase( Context context ) {
        // OpenHelperManager shares one reference-counted helper. Each getHelper here must be
        // paired with exactly one releaseHelper in destroy.
        if ( mHelper == null ) {
            mHelper = OpenHelperManager.getHelper(context, GalsalioDatabaseHelper.class);
        }

        // The raw shop JSON is cached in a file, separate from the database.
        mJsonCacheFile = FileUtils.makeFile( context, "shop", "shop.json" );
	}

	/**
	 * Close the database connection and cleanup.
	 */
	public void destroy() {		
		// Clearing mHelper makes destroy safe to call twice. A second release would lower the
		// shared count held by another user.
		if(mHelper != null) {
			OpenHelperManager.releaseHelper();
			mHelper = null;
		}
	}

	/**
	 * Save raw JSON to a file, to represent the shop contents.
	 * @param rawJSON the JSON data to save
	 */
	public void save( String rawJSON ) {
		FileUtils.writeFile( mJsonCacheFile, rawJSON );
	}

	/**
	 * Load raw JSON from file and return it as a String. 
	 * If no file exists then it will return null.
	 * @return the raw JSON string of the file if it exists, otherwise null.
	 */
	public String load() {
		// A missing file yields null rather than an empty string, so callers can tell "never
		// cached" apart from cached content.
		return !mJsonCacheFile.exists() ? null : FileUtils.readFile( mJsonCacheFile );
	}

	
	/**
	 * Helper method to insert all items in the collection to the database, using ORMLite
	 * batch tasks method to speed through the process.
	 *
	 * @param dao
	 * @param values
	 * @param <T>
	 * @throws Exception
	 */
	protected <T> void batchUpdate( final Dao<T, ?> dao, final Collection<T> values) throws Exception {

		// All createOrUpdate calls run as one batch task, which is much faster than separate
		// writes. An exception stops the rest of the values.
		dao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				for(final T value : values) {
					// createOrUpdate inserts a new row or updates the existing one with the same
					// id.
					dao.createOrUpdate(value);
				}
				return null;
			}
		});
	}
	
	/**
	 * Add the Google Play Store data to the corresponding bundles
	 * @param bundleList
	 */
	public void addStoreDataToBundles( List<CharBundle> bundleList ) {
		try {
	        Dao<BundleStoreInfo, ?> dao = mHelper.getBundleStoreDao();
            List<BundleStoreInfo> result = dao.query( dao.queryBuilder().prepare() );
            
            // The index is keyed by bundle id; if two bundles share an id, the later one wins.
            // Stored rows with no matching bundle are ignored.
            SparseArray<CharBundle> bundles = new SparseArray<CharBundle>();
            for (CharBundle bundle : bundleList) {
            	bundles.put(bundle.getId(), bundle);
            }
            
            for (BundleStoreInfo item : result) {
            	CharBundle bundle = bundles.get(item.getBundleId());
            	if (bundle != null) {
            		bundle.setStoreData(item);
            	}
            }
        }
        catch( SQLException e ) {
        	// On a query error the bundles keep whatever store data they already had.
        	e.printStackTrace();
        }
        
	}
	
	/**
	 * Write Google Play Billing data to the database
     * @param bundles CharBundle of list to update
	 * @return True if success, false if failure
	 */
	public boolean updateStoreData(final List<CharBundle> bundles) {
        // Collect the store data of the bundles
        Collection<BundleStoreInfo> updated_bundles = new ArrayList<BundleStoreInfo>();
        for(CharBundle bundle_item : bundles) {
            // Add non-null store data item
            if(bundle_item.getStoreData() != null ) {
                updated_bundles.add( bundle_item.getStoreData() );
            }
        }

		boolean success = true;
		// An empty list counts as success and never touches the database.
		if (updated_bundles.size() == 0) return success; // no items to update
		
		try {
			batchUpdate(mHelper.getBundleStoreDao(), updated_bundles);
		} catch( SQLException e ) {
			DefaultLogger.e( TAG, "Couldn't persist Google Play Data - ", e );
			success = false;
		} catch( Exception e ) {
			DefaultLogger.e( TAG, "Couldn't persist Google Play Data - ", e );
			success = false;
		}
		
		return success;
	}

    public boolean updateStoreData(CharBundle bundle) {

        boolean success = true;

        // A bundle without store data counts as success and writes nothing.
        if( bundle.getStoreData() == null ) {
            return success; // no items to update
        }

        try {
            mHelper.getBundleStoreDao().createOrUpdate( bundle.getStoreData() );
        } catch( SQLException e ) {
            DefaultLogger.e( TAG, "Couldn't Update Bundle - ", e );
            success = false;
        } catch( Exception e ) {
            DefaultLogger.e( TAG, "Couldn't Update Bundle - ", e );
            success = false;
        }

        return success;
    }

}
