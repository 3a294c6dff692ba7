/*
 * Stores string keys character by character in a ternary search tree, where each key ends at a
 * node carrying one or more integer ids. It answers prefix autocomplete, weighted spell-check and
 * exact lookups over them. getNode walks the left/middle/right links to the node of a string's
 * last character and underpins most queries; add builds the same path and remove prunes it.
 * Queries collect Leaf records pairing a key with its node, then turn them into deduplicated id
 * lists or key lists.
 */
package com.galsalio.sdk.search;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A tree used for the autocomplete and spellcheck of tag searches.
 *
 */

public class TernarySearchTree {
    private TernarySearchNode mTopNode;

    public void add( String key ) {
        add( key, 1 );
    }

    public void add( String key, int id ) {
        add( key, id, false );
    }

    public void addPartial( String key, int id ) {
        add( key, id, true );
    }

    /**
     * Empty keys are ignored. Adding "ab" to an empty tree: the top node 'a' matches, a middle
     * node 'b' is created and matches, pos reaches 2 and the loop breaks, so the leaf goes on 'b'.
     */
    private void add( String key, int id, boolean isPartial ) {
        if ( key.length() == 0 ) {
            return;
        }
        if ( mTopNode == null ) {
            // The root takes the first character of the first key ever added; later keys branch
            // left or right from it.
            mTopNode = new TernarySearchNode( key.charAt( 0 ), null );
        }
        TernarySearchNode cur = mTopNode;
        int pos = 0;
        char val = key.charAt( pos );
        while ( pos < key.length() ) {
            if ( val == cur.getValue() ) {
                pos++;
                if ( pos == key.length() ) {
                    break;
                }
                val = key.charAt( pos );
                if ( cur.middle == null ) {
                    cur.middle = new TernarySearchNode( val, cur );
                }
                cur = cur.middle;
            }
            else if ( val < cur.getValue() ) {
                if ( cur.left == null ) {
                    cur.left = new TernarySearchNode( val, cur );
                }
                cur = cur.left;
            }
            else if ( val > cur.getValue() ) {
                if ( cur.right == null ) {
                    cur.right = new TernarySearchNode( val, cur );
                }
                cur = cur.right;
            }
        }

        cur.addLeaf( id, isPartial );
    }

    /**
     * Removes a key from the tree.
     *
     * @param key word to remove
     * @param id numeric id associated with key
     */
    public void remove( String key, int id ) {
        TernarySearchNode curNode = getNode( key );
        if ( curNode != null ) {
            curNode.removeLeaf( id );
            // Climbs while the node is neither a leaf nor has children, detaching it from its
            // parent; the root is never removed, even when empty.
            while ( curNode.getParent() != null &&
                  !curNode.isLeaf() &&
                  !curNode.hasChild() ) {
                TernarySearchNode childNode = curNode;
                curNode = curNode.getParent();
                curNode.removeChild(childNode);
            }
        }
    }

    public TernarySearchNode getNode( String prefix ) {
        if ( TextUtils.isEmpty( prefix ) ) {
            return null;
        }
        TernarySearchNode cur = mTopNode;
        int pos = 0;
        char val = prefix.charAt( pos );
        // Returns the node matching the last character as soon as pos reaches the end. If the loop
        // stops because a link was null, the result is null: no key passes through this string.
        while ( pos < prefix.length() && cur != null ) {
            if ( val == cur.getValue() ) {
                pos++;
                if ( pos == prefix.length() ) {
                    return cur;
                }
                val = prefix.charAt( pos );
                cur = cur.middle;
            }
            else if ( val < cur.getValue() ) {
                cur = cur.left;
            }
            else if ( val > cur.getValue() ) {
                cur = cur.right;
            }
        }
        return cur;
    }

    public List<Leaf> getLeafs( TernarySearchNode cur, String prefix ) {
        List<Leaf> list = new ArrayList<Leaf>();
        if ( cur.isLeaf() ) {
            list.add( new Leaf( prefix, cur ) );
        }
        if ( cur.middle != null ) {
            getLeafsAddToList( list, cur.middle, prefix );
        }
        return list;
    }

    /**
     * Left and right siblings are alternative characters at the same position, so they reuse
     * prefix; only the middle link appends this node's character. Results come out left, right,
     * self, middle, not in sorted order.
     */
    private void getLeafsAddToList( List<Leaf> list, TernarySearchNode cur, String prefix ) {
        if ( cur.left != null ) {
            getLeafsAddToList( list, cur.left, prefix );
        }
        if ( cur.right != null ) {
            getLeafsAddToList( list, cur.right, prefix );
        }
        String key = prefix + cur.getValue();
        if ( cur.isLeaf() ) {
            list.add( new Leaf( key, cur ) );
        }
        if ( cur.middle != null ) {
            getLeafsAddToList( list, cur.middle, key );
        }
    }

    private List<Leaf> autocomplete( String prefix ) {
        if ( TextUtils.isEmpty( prefix ) ) {
            return new ArrayList<Leaf>();
        }
        TernarySearchNode cur = getNode( prefix );
        if ( cur == null ) {
            return new ArrayList<Leaf>();
        }
        List<Leaf> list = getLeafs( cur, prefix );
        return list;
    }

    private void dump( TernarySearchNode cur, StringBuilder sb, String tab ) {
        if ( cur == null ) {
            return;
        }
        sb.append( cur.getValue() );
        if ( cur.isLeaf() ) {
            sb.append( "*" );
        }
        sb.append( "\n" );
        String next = tab + "  ";
        if ( cur.left != null ) {
            sb.append( next + "L:" );
            dump( cur.left, sb, next );
        }
        if ( cur.middle != null ) {
            sb.append( next + "M:" );
            dump( cur.middle, sb, next );
        }
        if ( cur.right != null ) {
            sb.append( next + "R:" );
            dump( cur.right, sb, next );
        }
    }

    private List<Leaf> spellCheck( String prefix, float maxDist ) {
        List<Leaf> list = new ArrayList<Leaf>();
        // Only the search word is lowercased. Stored keys are compared as they were added, so a
        // difference in case costs a full substitution.
        if ( mTopNode == null || TextUtils.isEmpty( prefix ) ) {
            return list;
        }
        SearchDistanceFunction fn = new SearchDistanceFunction( maxDist );
        SpellCheckDistances dist = new SpellCheckDistances( prefix.toLowerCase(), fn );

        spellCheck( list, mTopNode, dist, "", false );
        // Sorts by ascending distance; the sort is stable, so ties keep traversal order.
        Collections.sort( list );
        return list;
    }

    private void spellCheck( List<Leaf> list, TernarySearchNode cur, SpellCheckDistances parentDist, String prefix, boolean includePartialMatches ) {
        if ( cur.left != null ) {
            spellCheck( list, cur.left, parentDist, prefix, includePartialMatches );
        }
        if ( cur.right != null ) {
            spellCheck( list, cur.right, parentDist, prefix, includePartialMatches );
        }

        // Each node extends the parent's distance row by its own character; siblings reuse
        // parentDist because they replace the parent's character rather than follow it. For the
        // search "cat" and the stored key "cot", the last row ends at 0.6, since 'o' for 'a' is a
        // vowel swap.
        SpellCheckDistances dist = parentDist.pushChar( cur.getValue() );
        String key = prefix + cur.getValue();
        // The row minimum never falls as characters are pushed, because each entry adds
        // non-negative penalties to earlier ones. Once it exceeds maxDist nothing deeper can
        // match, so the middle subtree is skipped; left and right were already visited above.
        if ( dist.canBePruned() ) {
            if ( includePartialMatches ) {
                list.add( new Leaf( key, cur, dist.getDist() ) );
            }
        }
        else {
            // isMatch reads the last column, the distance with the whole search word consumed.
            if ( cur.isLeaf() && dist.isMatch() ) {
                list.add( new Leaf( key, cur, dist.getDist() ) );
            }
            if ( cur.middle != null ) {
                spellCheck( list, cur.middle, dist, key, includePartialMatches );
            }
        }

    }

    private static class Leaf implements Comparable<Leaf>{
        public String key;
        public TernarySearchNode node;
        public float dist;

        private Leaf( String key, TernarySearchNode cur ) {
            this.key = key;
            this.node = cur;
        }

        private Leaf( String key, TernarySearchNode cur, float dist ) {
            this.key = key;
            this.node = cur;
            this.dist = dist;
        }

        /**
         * Autocomplete leafs keep the default dist of 0, so they all compare equal.
         */
        @Override
        public int compareTo( Leaf o ) {
            return Float.compare( dist, o.dist );
        }
    }

    /**
     * Includes ids on the prefix node and on every leaf below it, partial ones too.
     */
    public List<Integer> getAutocompleteIds( String prefix ) {
        List<Leaf> leafs = autocomplete( prefix );
        return leafsToIds( leafs );
    }

    public List<Integer> getSpellCheckIds( String searchWord, float maxDist ) {
        List<Leaf> leafs = spellCheck( searchWord, maxDist );
        return leafsToIds( leafs );
    }

    public List<String> getSpellCheckKeys( String searchWord, float maxDist ) {
        List<Leaf> leafs = spellCheck( searchWord, maxDist );
        return leafsToKeys( leafs );
    }

    public boolean contains( String key ) {
        boolean result = false;
        if ( !TextUtils.isEmpty( key ) ) {
            TernarySearchNode node = getNode( key );
            // Uses the exact-match flag, so a key added only through addPartial reports false,
            // while hasNode is true for any string that is a path in the tree.
            result = node != null ? node.isExactMatchLeaf() : false;
        }
        return result;
    }

    public boolean hasNode( String key ) {
        return getNode( key ) != null;
    }

    public int getPrimaryId( String key ) {
        int retVal = -1;
        if ( !TextUtils.isEmpty( key ) ) {
            TernarySearchNode node = getNode( key );
            if ( node != null && node.isExactMatchLeaf() ) {
                retVal = node.getPrimaryLeafId();
            }
        }
        return retVal;
    }

    public Collection<Integer> getAllIds( String key ) {
        Set<Integer> ids = new HashSet<Integer>();
        TernarySearchNode node = getNode( key );
        if ( node != null && node.isLeaf() ) {
            node.addLeafIdsToList( ids );
        }
        return ids;
    }

    private List<Integer> leafsToIds( List<Leaf> leafs ) {
        // LinkedHashSet drops ids shared by several leafs while keeping the first, distance-sorted
        // position.
        Set<Integer> idSet = new LinkedHashSet<Integer>();
        for ( Leaf leaf : leafs ) {
            leaf.node.addLeafIdsToList( idSet );
        }
        return new ArrayList<Integer>( idSet );
    }

    private List<String> leafsToKeys( List<Leaf> leafs ) {
        List<String> keys = new ArrayList<String>();
        for ( Leaf leaf : leafs ) {
            keys.add( leaf.key );
        }
        return keys;
    }
}
