package com.galsalio.sdk.search;

import android.content.Context;
import android.os.Looper;

import com.galsalio.sdk.logging.DefaultLogger;

import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Tag autocomplete and validation. Each original tag is stored once in mTags under an int id. The
 * tree maps lowercase, accent-free keys, and the longer words of multi-word keys, to those ids.
 * Searches and mutators are synchronized on this instance.
 */
public class VideoTagSearch {
    public static final String TAG = DefaultLogger.makeLogTag(VideoTagSearch.class);

    public static class SearchResult{
        public String searchVal;
        public String displayVal;
        
        public SearchResult(String _searchVal, String _displayVal){
            searchVal = _searchVal;
            displayVal = _displayVal;
        }
    }
    
    private TernarySearchTree mTree = new TernarySearchTree();
    private TagLookup mTags = new TagLookup();

    public VideoTagSearch() {}

    public synchronized List<SearchResult> searchTags(String search) {
        long dt = System.currentTimeMillis();
        
        // Text up to and including the last comma is kept as a prefix and prepended to every
        // result, so only the part after it is searched. For example, "cat, do" searches "do" and
        // returns "cat, " + tag.
        String prefix = "";
        if (search.contains(",")){
            // comma delimit end results 
            int i = search.lastIndexOf(',')+1;
            prefix = search.substring(0,i);
            search = search.substring(i);
        }
        String filtered = removeAccents(search);
        Collection<Integer> matches = mTree.getAutocompleteIds(filtered);
        // The space fallback runs only when the whole text found nothing and no comma prefix was
        // split off. Only the last word is then searched: "funny ca" searches "ca" with the prefix
        // "funny ".
        if (matches.isEmpty() && prefix.isEmpty() && filtered.contains(" ")){
            // try space separation
            int i = filtered.lastIndexOf(' ')+1;
            prefix = filtered.substring(0,i);
            filtered = filtered.substring(i);
            matches = mTree.getAutocompleteIds(filtered);
        }
        // Spell check is the last resort, and its tolerance follows word length: 2.0 for words
        // over 3 characters and 1.0 for exactly 3. Shorter words keep the empty result.
        if (matches.isEmpty()){
            int wordlen = filtered.length();
            if (wordlen>3){
                matches = mTree.getSpellCheckIds(filtered, 2.0f);
            } else if (wordlen==3){
                matches = mTree.getSpellCheckIds(filtered, 1.0f);
            }
        }

        List<SearchResult> results = new ArrayList<SearchResult>(matches.size());
        for (Integer id : matches) {
            String displayVal = mTags.get(id);
            // searchVal carries the prefix so it can replace the whole input; displayVal is the
            // bare original tag.
            results.add(new SearchResult(prefix+displayVal,displayVal));
        }
        dt = System.currentTimeMillis()-dt;

        boolean isUI = Looper.myLooper() == Looper.getMainLooper();
        DefaultLogger.i(TAG, String.format("searchTags - %s/%s %d results isUI?=%b time=%dms",
                search, filtered, matches.size(), isUI, dt));
        return results;
    }

    public synchronized void addTag(String val) {
        // The normalised key is what the tree indexes, while the original val is kept for display.
        String key = removeAccents(val);

        if (key.isEmpty()) {
            DefaultLogger.e(TAG, "Trying to add empty tag - illegal!");
            return;
        }

        // A tag with the same key but a different original spelling still gets its own id. Only an
        // exact original repeat is skipped.
        if (isDuplicate(key, val)) {
            return;
        }
        int id = mTags.add(val);
        mTree.add(key, id);

        // partial hits
        if (key.contains(" ")) {
            // Each word over 2 characters is also indexed as a partial entry, so a tag can be
            // found by any of its longer words.
            String[] tokens = key.split(" ");
            for (String token : tokens) {
                if (token.length() > 2) {
                    // filter very small token values, to cut down on
                    // number of tree entries
                    mTree.addPartial(token, id);
                }
            }
        }
    }

    /**
     * Remove a specific tag from our search tree, including the partial
     * entries of its words.
     */
    public synchronized void removeTag(String val) {
        // Lookup is by the original string, so this must be given the same text that was passed to
        // addTag.
        int id = mTags.remove(val);
        if (id < 0) {
            // tag not present
            return;
        }
        // The key and words are derived exactly as in addTag, so the same tree entries are
        // removed.
        String str = removeAccents(val);
        mTree.remove(str, id);

        // partial hits
        if (str.contains(" ")) {
            String[] tokens = str.split(" ");
            for (String token : tokens) {
                if (token.length() > 2) {
                    // filter very small token values, to cut down on
                    // number of tree entries
                    mTree.remove(token, id);
                }
            }
        }
    }

    /**
     * An exact duplicate of a tag has been found if a tag stored under the
     * same key has exactly the same original string as this one
     */
    private boolean isDuplicate(String key, String val) {
        Collection<Integer> exists = mTree.getAllIds(key);
        int posId; // -1 indicates exists but not Original
        boolean res = false;
        // Several ids can share one key, so each original string is compared in turn.
        for (int id : exists) {
            posId = mTags.get(id).equals(val) ? 1 : -1;
            if (posId > 0) {
                // at least one match in there is exactly equal
                res = true;
                break;
            }
        }
        return res;
    }

    public void addTags(List<String> tags) {
        // Random insertion order keeps the ternary tree from degenerating when the input arrives
        // sorted. The caller's list is shuffled in place, so it must support set.
        Collections.shuffle(tags);
        long t2 = System.currentTimeMillis();
        for (String tag : tags) {
            addTag(tag);
        }
        long t3 = System.currentTimeMillis();
        DefaultLogger.d(TAG, String.format("addTags - %d -  add:%dms", tags.size(), t3 - t2));
    }

    public void removeTags(List<String> oldTags) {
        for (String val : oldTags) {
            removeTag(val);
        }
    }

    /**
     * Returns a value that can be comparing with 'startsWith' to the raw tag,
     * which means that the tag should meet the qualifications of trim,
     * lowercase, and be accent free.
     */
    private String removeAccents(String val) {
        // Lowercases and trims the text. It then decomposes it to NFD and strips the combining
        // marks, so "Café" becomes "cafe".
        val = val.toLowerCase().replace("[!-\\?]", "").trim();
        if (!Normalizer.isNormalized(val, Normalizer.Form.NFD)) {
            val = Normalizer.normalize(val, Normalizer.Form.NFD);
            String regex = "\\p{InCombiningDiacriticalMarks}";
            val = val.replaceAll(regex, "");
        }
        return val;
    }

    /**
     * Takes in a multi-tag string -> finds or compiles a complete list of valid
     * tags.
     * 
     * Splitting rules
     * 
     * A comma always signifies a split can occur, everything between them will
     * be considered part of 1 tag If no comma exists, only spaces can be used
     * to split the tags If no spaces exist, only one tag exists
     */
    synchronized public ValidatedTags validateTags(String multiTags) {
        ValidatedTags tags;
        // Null or empty input gives an empty result.
        if (multiTags == null || multiTags.isEmpty()) {
            tags = new ValidatedTags();
        } else if (multiTags.contains(",")) {
            tags = splitTagsByComma(multiTags);
        } else if (multiTags.contains(" ")) {
            tags = splitTagsBySpace(multiTags);
        } else {
            tags = new ValidatedTags();
            validateAndAddTag(multiTags, tags);
        }
        return tags;
    }

    /**
     * Check if single input string is a valid tag (matches a tag key in out
     * tree), if so, add it to the tags array appropriately formatted (will
     * return the Original value of the tag). If this is not a valid tag, the
     * input is added to the tags list marked as invalid
     */
    private void validateAndAddTag(String tagInput, ValidatedTags list) {
        // Input that exactly matches an original tag is accepted unchanged, before any
        // normalisation.
        if (mTags.contains(tagInput)) {
            list.add(tagInput, true);
            return;
        }
        // strip leading '#'
        if (tagInput.startsWith("#")) {
            // Only one leading '#' is stripped. An invalid entry keeps the stripped text.
            tagInput = tagInput.substring(1, tagInput.length());
        }
        String key = removeAccents(tagInput);
        // This is negative when no tag has this key.
        int i = mTree.getPrimaryId(key);
        if (i >= 0) {
            list.add(mTags.get(i), true);
        } else {
            list.add(tagInput, false);
        }
    }

    /**
     * Assume tags are comma separated
     */
    private ValidatedTags splitTagsByComma(String multiTags) {
        ValidatedTags tagArr = new ValidatedTags();
        String[] _tags = multiTags.split(",");
        for (String tagInput : _tags) {
            validateAndAddTag(tagInput, tagArr);
        }
        return tagArr;
    }

    private ValidatedTags splitTagsBySpace(String multiTags) {
        ValidatedTags tagArr = new ValidatedTags();
        // Greedy longest match: the candidate grows while the tree has a node for it and tokens
        // remain. It then shrinks until a full tag is found or only one token is left.
        String lowerClean = removeAccents(multiTags);
        TokenSubset tag = new TokenSubset(lowerClean);
        boolean pass;
        while (tag.hasTag()) {
            pass = true;
            // attempt to find the largest tag
            while (pass) {
                pass = mTree.hasNode(tag.getTag()) && tag.hasMoreTokens();
                if (pass) {
                    // add a token to the current search tag
                    tag.addTokenToTag();
                }
            }
            // check whether it exists as full tag
            pass = mTree.contains(tag.getTag());
            if (!pass) {
                while (!pass && tag.numTokensInTag() > 1) {
                    // subtractive tagging
                    tag.removeTokenFromTag();
                    pass = mTree.contains(tag.getTag());
                }

            }
            if (pass) {
                // exists
                String displayVal = mTags.get(mTree.getPrimaryId(tag.getTag()));
                tagArr.add(displayVal, true);
            } else {
                // Unmatched text is reported as invalid in its normalised form.
                tagArr.add(tag.getTag(), false);
            }
            tag.nextTag();
        }
        return tagArr;
    }

    public boolean isEmpty() {
        return mTags.isEmpty();
    }

    public static List<String> getTestData(Context context) {
        int resId = context.getResources().getIdentifier("wordlist5000", "raw",
                context.getPackageName());
        String line = readFile(context.getResources().openRawResource(resId));

        // Arrays.asList gives a fixed-size list, which addTags can shuffle but no one can add to
        // or remove from.
        return Arrays.asList(line.split(","));
    }

    /**
     * Returns an empty string when reading fails. Bytes are decoded with the platform default
     * charset.
     */
    private static String readFile(InputStream in) {
        String data = "";
        try {
            byte[] buffer = new byte[in.available()];
            in.read(buffer);
            data = new String(buffer);
        } catch (IOException e) {
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        return data;
    }

}
