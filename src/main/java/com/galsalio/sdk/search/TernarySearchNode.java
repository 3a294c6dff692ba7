/*
 * One node of the ternary search tree. It holds a character, links to smaller (left), larger
 * (right) and next-character (middle) children plus its parent, and may mark the end of one or
 * more stored keys by their ids. The tree's add calls addLeaf on the node of a key's last
 * character. Its remove calls removeLeaf, then uses hasChild and removeChild to prune empty nodes
 * upward.
 */
package com.galsalio.sdk.search;

import com.galsalio.sdk.logging.DefaultLogger;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

/**
 * A node in the ternary search tree.
 * See {@link TernarySearchTree} for more info.
 *
 */
public class TernarySearchNode {
    public final static String TAG = DefaultLogger.makeLogTag( TernarySearchNode.class );

    private TernarySearchNode mParent;
    private char mNodeValue;
    private boolean mHasLeaf;
    private boolean mHasExactMatch;
    private int mPrimaryLeafId;
    private Set<Integer> mLeafIds;
    public TernarySearchNode left;
    public TernarySearchNode middle;
    public TernarySearchNode right;

    public TernarySearchNode( char nodeValue, TernarySearchNode parent ) {
        mNodeValue = nodeValue;
        mParent = parent;
    }

    /**
     * The first id is kept alone in mPrimaryLeafId, and the TreeSet is created only when a second
     * arrives, seeded with the primary. The first non-partial id then takes over as primary and
     * sets the exact-match flag, which later ids do not change.
     */
    public void addLeaf( int id, boolean isPartial ) {
        if ( mHasLeaf ) {
            if ( mLeafIds == null ) {
                mLeafIds = new TreeSet<Integer>();
                mLeafIds.add( mPrimaryLeafId );
            }
            mLeafIds.add( id );
        }
        else {
            mPrimaryLeafId = id;
            mHasLeaf = true;
        }
        if ( !mHasExactMatch && !isPartial ) {
            mHasExactMatch = true;
            mPrimaryLeafId = id;
        }
    }

    public void removeLeaf( int id ) {
        if ( mHasLeaf ) {
            if ( mLeafIds != null ) {
                mLeafIds.remove( id );
            }
            // Removing the primary clears the exact-match flag and promotes the smallest remaining
            // id; with none left the node stops being a leaf.
            if ( id == mPrimaryLeafId ) {
                mHasExactMatch = false;
                if ( mLeafIds != null && !mLeafIds.isEmpty() ) {
                    mPrimaryLeafId = mLeafIds.iterator().next();
                }
                else {
                    mHasLeaf = false;
                    mLeafIds = null;
                }
            }
        }
    }

    public boolean isLeaf() {
        return mHasLeaf;
    }

    public boolean isExactMatchLeaf() {
        return mHasExactMatch;
    }

    public char getValue() {
        return mNodeValue;
    }

    public void addLeafIdsToList( Collection<Integer> idSet ) {
        if ( mHasLeaf ) {
            if ( mLeafIds == null ) {
                idSet.add( mPrimaryLeafId );
            }
            else {
                idSet.addAll( mLeafIds );
            }
        }
    }

    public int getPrimaryLeafId() {
        return mPrimaryLeafId;
    }

    public TernarySearchNode getParent() {
        return mParent;
    }

    public boolean hasChild() {
        return ( left != null || middle != null || right != null );
    }

    public void removeChild( TernarySearchNode child ) {
        if ( child == left ) {
            left = null;
        }
        else if ( child == right ) {
            right = null;
        }
        else if ( child == middle ) {
            middle = null;
        }
    }
}
