package com.galsalio.sdk.models;

import android.util.SparseArray;

import com.galsalio.sdk.json.JsonProperty;
import com.galsalio.sdk.logging.DefaultLogger;

import java.util.ArrayList;
import java.util.List;

public class CharCategory {

    public static final String TAG = DefaultLogger.makeLogTag(CharCategory.class);

    @JsonProperty
    public String name;

    /**
     * Raw ids from JSON. The matching bundle objects are added separately through
     * addFeaturedBundle and addBundle.
     */
    @JsonProperty
    private int[] features;

    @JsonProperty
    private int[] bundles;

    private List<CharBundle> mAllBundles = new ArrayList<>();

    private List<CharBundle> mFeaturedBundles = new ArrayList<>();

    public String getName() {
        return name;
    }

    public List<CharBundle> getFeaturedBundles() {
        return mFeaturedBundles;
    }

    public List<CharBundle> getAllBundles() {
        return mAllBundles;
    }

    public void addBundle(CharBundle bundle) {
        mAllBundles.add(bundle);
    }

    public void addFeaturedBundle(CharBundle bundle) {
        mFeaturedBundles.add(bundle);
    }

    public int[] getJSONBundleIds() {
        return bundles;
    }

    public int[] getJSONFeatureIds() {
        return features;
    }

    /**
     * The hash covers the mutable bundle lists. Adding bundles after a category is placed in a
     * hash-based collection changes its hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mAllBundles == null) ? 0 : mAllBundles.hashCode());
        result = prime * result + ((mFeaturedBundles == null) ? 0 : mFeaturedBundles.hashCode());
        result = prime * result + ((name != null) ? name.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CharCategory other = (CharCategory) obj;
        if (mAllBundles == null) {
            if (other.mAllBundles != null)
                return false;
        } else if (!mAllBundles.equals(other.mAllBundles))
            return false;
        if (mFeaturedBundles == null) {
            if (other.mFeaturedBundles != null)
                return false;
        } else if (!mFeaturedBundles.equals(other.mFeaturedBundles)) {
            return false;
        }

        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;

        return true;
    }

    /**
     * Orders a list of bundles according to the order of a given list of bundle ids.
     *
     * @param bundles the bundles
     * @param order the order
     * @return the ordered list of bundles
     */
    public static List<CharBundle> orderBundles(List<CharBundle> bundles, List<Integer> order) {
        // Keyed by bundle id. If two bundles share an id, the later one wins here, and the second
        // pass then treats the earlier one as already present.
        SparseArray<CharBundle> array = new SparseArray<CharBundle>(bundles.size());

        // add each bundle to an array (for quick access - no need to loop over all bundles)
        for (CharBundle bundle : bundles) {
            array.put(bundle.getId(), bundle);
        }

        // create a new list of bundles, ordered by their position in the order list
        List<CharBundle> result = new ArrayList<CharBundle>(bundles.size());
        // Ids in order with no matching bundle are skipped. An id repeated in order adds the same
        // bundle twice.
        for (int bundleId : order) {
            CharBundle bundle = array.get(bundleId);
            if (bundle != null) {
                result.add(bundle);
            }
        }

        // if for some reason (such as it being missing from the order list),
        // some bundles have not already been added, add them to the list at
        // their original position in the list
        for (int i=0; i<bundles.size(); i++) {
            CharBundle bundle = bundles.get(i);
            if (!result.contains(bundle)) {
                result.add(i, bundle);
            }
        }

        return result;
    }

    @Override
    public String toString() {
        return "[CharCategory name=" + name + " count="
                + (mAllBundles == null ? 0 : mAllBundles.size()) + "]";
    }

}
