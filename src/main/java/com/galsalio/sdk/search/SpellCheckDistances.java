package com.galsalio.sdk.search;

import com.galsalio.sdk.logging.DefaultLogger;

/**
 * An instance of this class holds state that records the distance of a specific string
 * from a search key.  Calling {@link SpellCheckDistances#pushChar(char)} creates a new
 * instance of this class that has recorded the distance of adding a new character to
 * the string.
 *
 */
class SpellCheckDistances {
    public final static String TAG = DefaultLogger.makeLogTag( SpellCheckDistances.class );

    public SearchDistanceFunction fn;
    private String mKey;
    private float[] mDistances; // 1 longer than mKey (mDistances[0] is distance from empty string)
    private float mMinVal;

    /**
     * Starting row: mDistances[i] is the cost of deleting the first i key characters to reach the
     * empty string. With default penalties, key "ab" gives 0, 0.6, 1.6.
     */
    public SpellCheckDistances( String key, SearchDistanceFunction fn ) {
        mKey = key;
        this.fn = fn;
        mDistances = new float[key.length()+1];
        float dist = 0.0f;
        for ( int i = 0; i < mDistances.length; i++ ) {
            if (i > 0) {
                dist += fn.getDeletePenalty( key.charAt( i-1 ) );
            }
            mDistances[i] = dist;
        }
        mMinVal = 0.0f;
    }

    public String getKey() {
        return mKey;
    }

    /**
     * mMinVal is the lowest entry in the row. No penalty is negative, so later characters cannot
     * lower it, and once it is above the limit no longer string can match.
     */
    public boolean canBePruned() {
        return mMinVal > fn.getMaxDist();
    }

    /**
     * True when the whole key is within the limit of the characters pushed so far.
     */
    public boolean isMatch() {
        return mDistances[mKey.length()] <= fn.getMaxDist();
    }

    public float getDist() {
        return mDistances[mKey.length()];
    }

    /**
     * Builds a new row and leaves this one unchanged, so sibling tree nodes can all extend the
     * same parent row.
     */
    public SpellCheckDistances pushChar( char c ) {
        // weighted levenshtein distance (dynamic programming - save the past distances)
        float insertionPenalty = fn.getInsertPenalty( c );
        // Every entry of this starting row is overwritten below; only its length is used.
        SpellCheckDistances newDists = new SpellCheckDistances( mKey, fn );
        newDists.mDistances[0] = mDistances[0] + insertionPenalty;
        newDists.mMinVal = newDists.mDistances[0];
        for ( int i = 1; i < mDistances.length; i++ ) {
            float val = mDistances[i] + insertionPenalty; // insertion
            float tryVal = mDistances[i-1] + fn.getMismatchPenalty( c, mKey.charAt( i-1 ) ); // match or substitution
            if ( tryVal < val ) val = tryVal;
            // Deletion reads the new row's previous entry, so entries must be filled in ascending
            // order.
            tryVal = newDists.mDistances[i-1] + fn.getDeletePenalty( mKey.charAt( i-1 ) ); // deletion
            if ( tryVal < val ) val = tryVal;
            if ( val < newDists.mMinVal ) newDists.mMinVal = val;
            newDists.mDistances[i] = val;
        }
        return newDists;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for ( int i = 0; i < mDistances.length; i++ ) {
            if ( i > 0 ) {
                sb.append(',');
            }
            sb.append(String.format("%.1f", mDistances[i]));
        }
        return sb.toString();
    }


}
