/*
 * Supplies the weighted edit costs for the spell-check distance and the maximum distance used to
 * prune it. Vowels are cheaper to insert, delete or swap for each other, and letters that touch on
 * a QWERTY keyboard are cheaper to swap. The constructor builds a 26×26 bit table of neighbouring
 * keys once, and the penalty getters read it.
 */
package com.galsalio.sdk.search;

import com.galsalio.sdk.logging.DefaultLogger;

import java.util.BitSet;

/**
 * This class is used as a custom distance function for the
 * ternary tree search.
 *
 */
public class SearchDistanceFunction {
    public final static String TAG = DefaultLogger.makeLogTag( SearchDistanceFunction.class );

    /**
     * Rows are indexed by y and letters by x in addAdjacent; the bound y > 2 there assumes exactly
     * these three rows.
     */
    private static String[] QWERTY = new String[] {
            "qwertyuiop",
            "asdfghjkl",
            "zxcvbnm"
    };

    private BitSet mAdjacentChars;
    private float mMaxDist = 2.0f;

    public SearchDistanceFunction( float maxDist ) {
        mMaxDist = maxDist;
        mAdjacentChars = new BitSet( 26 * 26 );

        // create adjacency list
        for ( int i = 0; i < QWERTY.length; i++ ) {
            for ( int j = 0; j < QWERTY[i].length(); j++ ) {
                addAdjacent( QWERTY[i].charAt( j ), i, j - 1 );
                addAdjacent( QWERTY[i].charAt( j ), i, j + 1 );
                addAdjacent( QWERTY[i].charAt( j ), i - 1, j );
                addAdjacent( QWERTY[i].charAt( j ), i - 1, j + 1 );
                addAdjacent( QWERTY[i].charAt( j ), i + 1, j - 1 );
                addAdjacent( QWERTY[i].charAt( j ), i + 1, j );
            }
        }
    }

    private int hash(char c1, char c2) {
        int v1 = c1 - 'a';
        int v2 = c2 - 'a';
        // Maps an ordered lowercase pair to v1*26+v2, in 0..675. Any char outside 'a'..'z', such
        // as an uppercase letter, gives -1, so isAdjacent is false for it.
        return v1 >= 0 && v2 >= 0 && v1 < 26 && v2 < 26 ? (v1 * 26 + v2) : -1;
    }

    private void addAdjacent( char c, int y, int x ) {
        if (y < 0 || y > 2 || x < 0 || x >= QWERTY[y].length()) {
            return;
        }

        char c2 = QWERTY[y].charAt( x );
        int v = hash( c, c2 );
        if (v >= 0) {
            mAdjacentChars.set( hash( c, c2 ) );
        }
    }

    public float getMaxDist() {
        return mMaxDist;
    }

    public float getDeletePenalty( char c ) {
        return isVowel( c ) ? 0.6f : 1.0f;
    }

    public float getInsertPenalty( char c ) {
        return isVowel( c ) ? 0.6f : 1.0f;
    }

    /**
     * The checks run in this order, so two vowels cost 0.6 even when adjacent; 'y' counts as a
     * vowel.
     */
    public float getMismatchPenalty( char key, char typo ) {
        return
                key == typo ? 0.0f :
                        isVowel( key ) && isVowel( typo ) ? 0.6f :
                                isAdjacent( key, typo ) ? 0.8f :
                                        1.0f;
    }

    private static boolean isVowel( char c ) {
        return c == 'a' || c == 'e' || c == 'i' || c == 'o' || c == 'u' || c == 'y';
    }

    private boolean isAdjacent( char key, char typo ) {
        int v = hash( key, typo );
        if (v < 0) {
            return false;
        }
        return mAdjacentChars.get( v );
    }
}
