/*
 * Describes one tab of the video browser by a fragment type plus an optional title, category id,
 * category string id and category data. getBestMatchFrom resolves a remembered tab against a
 * freshly built list by trying the same instance first, then a PUBLIC replacement for a
 * placeholder, then an entry with equal type and id, and finally the first entry. requiresAgeGate
 * and isUserCategory classify a tab only by its type, while matchesExact and uniqueId both depend
 * on exactly type and category id.
 */
package com.galsalio.sdk.ui.video.controller;

import com.galsalio.sdk.models.video.VideoCategory;

import java.util.Iterator;
import java.util.List;

/**
 * Keeps track of the category shown in a tab
 */
public class CategoryTabInfo {

    private String mTitle;
    private String mCategoryId;
    private String mCategoryStringID;
    private VideoCategory mCategory;
    /**
     * Public and mutable, and read directly by the matching code in other instances.
     */
    public VideoFragmentType type;

    /**
     * Leaves every id null, so a placeholder built this way matches the first PUBLIC tab in any
     * list.
     */
    public CategoryTabInfo(VideoFragmentType type) {
        this.type = type;
        mTitle = null;
        mCategory = null;
        mCategoryId = null;
        mCategoryStringID = null;
    }

    public CategoryTabInfo(VideoFragmentType type, String title) {
        this.type = type;
        mTitle = title;
        mCategory = null;
        mCategoryId = null;
        mCategoryStringID = null;
    }

    /**
     * Title, id and string id are all copied from the category, so the category must be non-null.
     */
    public CategoryTabInfo(VideoFragmentType type, VideoCategory category) {
        this.type = type;
        mTitle = category.title;
        mCategory = category;
        mCategoryId = category.id;
        mCategoryStringID = category.catIdString;
    }

    public CategoryTabInfo(VideoFragmentType type, String title, String categoryId) {
        this.type = type;
        mTitle = title;
        mCategory = null;
        mCategoryId = categoryId;
    }

    public CategoryTabInfo(VideoFragmentType type, String title, String categoryId, String catIdString) {
        this.type = type;
        mTitle = title;
        mCategory = null;
        mCategoryId = categoryId;
        mCategoryStringID = catIdString;
    }

    public boolean requiresAgeGate() {
        // PLACEHOLDER tabs count as gated too, so selecting a loading tab can also open the age
        // gate.
        return (type == VideoFragmentType.PUBLIC || type == VideoFragmentType.PLACEHOLDER);
    }

    private boolean categoryMatches(CategoryTabInfo otherCat) {
        boolean result;
        // Two tabs that both have no category id count as the same category.
        if (mCategoryId == null && otherCat.mCategoryId == null) {
            result = true;
        } else if (mCategoryId == null || otherCat.mCategoryId == null) {
            result = false;
        } else {
            result = (mCategoryId.equals(otherCat.mCategoryId));
        }

        return result;
    }

    public String getCategoryId() {
        return mCategoryId;
    }

    public String getCatIDString() {
        return mCategoryStringID;
    }

    public VideoCategory getPublicCategoryData() {
        return mCategory;
    }

    /**
     * The list must be non-empty, because the final fallback takes element 0.
     */
    public CategoryTabInfo getBestMatchFrom(List<CategoryTabInfo> categories) {

        // If this very instance is in the list, use it
        for (CategoryTabInfo category : categories) {
            if (category == this) {
                return category;
            }
        }

        // A placeholder is replaced by a matching public category
        if (type == VideoFragmentType.PLACEHOLDER) {
            for (CategoryTabInfo category : categories) {
                // A placeholder without category data takes the first PUBLIC tab; one with data
                // takes the first PUBLIC tab whose id is equal, e.g. placeholder id "7" picks
                // PUBLIC "7" over PUBLIC "3".
                if (category.type == VideoFragmentType.PUBLIC && (mCategory == null || categoryMatches(category))) {
                    return category;
                }
            }
        }

        // Look for an exact match
        for (CategoryTabInfo category : categories) {
            // Needs equal id and equal type, so a PUBLIC tab never exactly matches a PRIVATE tab
            // with the same id.
            if (matchesExact(category)) {
                return category;
            }
        }

        // No match found - return the first category
        return categories.get(0);
    }


    /**
     * Return the user-friendly title of this category
     */
    public String getTitle() {
        return mTitle;
    }

    public boolean isUserCategory() {
        return (type == VideoFragmentType.PRIVATE || type == VideoFragmentType.MYFEEDS);
    }


    @Override
    public String toString() {
        // A missing id is printed as "null" instead of being passed to the formatter.
        return String.format("[CategoryTab type=%s id=%s]", type.toString(), mCategoryId == null ? "null" : mCategoryId);
    }

    /**
     * Return true iff the two info items match in terms of type and category id
     */
    public boolean matchesExact(CategoryTabInfo other) {
        boolean result;
        if (this == other) result = true;
        else if (other == null) result = false;
        else {
            // Null ids compare equal to each other, as in categoryMatches, and the types are
            // compared only after the ids agree.
            if (mCategoryId != null ? !mCategoryId.equals(other.mCategoryId) : other.mCategoryId != null)
                result = false;
            else result = (type == other.type);
        }

        return result;
    }

    /**
     * Return a hash code built from the type and the category id
     */
    public int uniqueId() {
        // Uses the same two fields as matchesExact, so exactly matching tabs always get the same
        // value; for example two PUBLIC tabs with id "7" both give 31 * PUBLIC.hashCode() +
        // "7".hashCode().
        int result = type.hashCode();
        result = 31 * result + (mCategoryId != null ? mCategoryId.hashCode() : 0);
        return result;
    }

}
