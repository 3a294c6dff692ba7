/*
 * Hands out increasing integer ids for tag strings and maps both ways: id to tag in a SparseArray
 * and tag to id in a HashMap.
 */
package com.galsalio.sdk.search;

import android.util.SparseArray;

import com.galsalio.sdk.logging.DefaultLogger;

import java.util.HashMap;
import java.util.Map;

public class TagLookup {
    public final static String TAG = DefaultLogger.makeLogTag( TagLookup.class );

    private int mUniqueTagCount = 0;
    private SparseArray<String> mTags = new SparseArray<String>();
    private Map<String, Integer> mTagIdMap = new HashMap<String, Integer>();

    public int add( String tag ) {
        // Ids are never reused. Adding an existing tag again gives it a new id and the map then
        // points only to the newer one, while get still resolves the old id.
        int id = mUniqueTagCount;
        mTags.append( id, tag );
        mTagIdMap.put( tag, id );
        mUniqueTagCount++;
        return id;
    }

    public String get( int id ) {
        return mTags.get( id );
    }

    public boolean contains( String tag ) {
        return mTagIdMap.containsKey( tag );
    }

    protected int getId( String tag ) {
        return mTagIdMap.containsKey( tag ) ? mTagIdMap.get( tag ) : -1;
    }

    public int remove( String tag ) {
        int id = getId( tag );
        if ( id >= 0 ) {
            mTags.remove( id );
            mTagIdMap.remove( tag );
        }
        return id;
    }

    public boolean isEmpty() {
        return mTags.size() == 0;
    }
}
