/*
 * Splits a string on runs of whitespace and keeps a window [mStartId, mEndId) of tokens as the
 * current candidate tag, which callers can widen, shrink or move past. For "new york city", getTag
 * gives "new", addTokenToTag then gives "new york", and nextTag starts a one-token window at
 * "city".
 */
package com.galsalio.sdk.search;

import com.galsalio.sdk.logging.DefaultLogger;

/**
 * This class stores a tokenized string, and allows navigation
 * over subsets of tokens.  It is used for searching for
 * strings of words as tags.
 *
 */
class TokenSubset {
    public final static String TAG = DefaultLogger.makeLogTag( TokenSubset.class );

    private String[] mTokens;
    private int mStartId, mEndId;

    public TokenSubset( String tokenStr ) {
        // String.split keeps a leading empty token when the text starts with whitespace, and an
        // empty string yields one empty token.
        mTokens = tokenStr.split( "\\s+" );
        mStartId = 0;
        mEndId = 1;
    }

    public boolean hasTag() {
        return mStartId < mTokens.length;
    }

    public String getTag() {
        String tag;
        if ( mEndId - mStartId == 1 ) {
            tag = mTokens[mStartId];
        }
        else {
            StringBuilder sb = new StringBuilder( mTokens[mStartId] );
            for ( int i = mStartId + 1; i < mEndId; i++ ) {
                sb.append( ' ' );
                sb.append( mTokens[i] );
            }
            tag = sb.toString();
        }
        return tag;
    }

    public void nextTag() {
        mStartId = mEndId;
        mEndId = mStartId+1;
    }

    public void addTokenToTag() {
        if ( mEndId < mTokens.length ) {
            mEndId++;
        }
    }

    public void removeTokenFromTag() {
        if ( mEndId > mStartId + 1 ) {
            mEndId--;
        }
    }

    public int numTokensInTag() {
        return mEndId - mStartId;
    }

    public boolean hasMoreTokens() {
        return mEndId < mTokens.length;
    }


}
