/*
 * Wraps a story as an item in the asymmetric grid. A normal card spans 4 columns by 5 rows, and a
 * featured card spans twice that in each direction. Two items are equal when their stories have
 * the same id, whatever their type.
 */
package com.galsalio.sdk.ui.carousel.defaultCarousel.adapters;

import android.content.Context;
import android.os.Parcel;

import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.utils.felipecsl.asymmetricgridview.AsymmetricItem;

/**
 * Asymmetric grid item for a story card, spanning twice the tile size when featured.
 */
public class StoryCardItem implements AsymmetricItem {

    /**
     * Values for the public type field, which getColumnSpan and getRowSpan test against
     * FEATURED_STORY.
     */
    public static final int NORMAL_STORY = 1;
    public static final int FEATURED_STORY = 2;

    private int tileWidthRatio;
    private int tileHeightRatio;
    private Context mContext;

    public int type;
    private CharStory story;

    public StoryCardItem(CharStory story, boolean featured, Context context) {
        this.story = story;
        this.type = featured ? FEATURED_STORY : NORMAL_STORY;
        mContext = context;
        // The ratios are fixed here and doubled only for featured items.
        tileWidthRatio = 4;
        tileHeightRatio = 5;
    }

    public int getId() {
        return story.getId();
    }

    public CharStory getCharStory() {
        return story;
    }

    @Override
    public int getColumnSpan() {
        // Example: a featured item spans 2*4=8 columns and a normal item spans 4.
        return type == FEATURED_STORY ? 2 * tileWidthRatio : tileWidthRatio;
    }

    @Override
    public int getRowSpan() {
        // Example: a featured item spans 2*5=10 rows and a normal item spans 5.
        return type == FEATURED_STORY ? 2 * tileHeightRatio : tileHeightRatio;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StoryCardItem))
            return false;
        // Separate instances that wrap stories with the same id compare equal.
        return o == this || this.getCharStory().getId() == ((StoryCardItem) o).getCharStory().getId();
    }
}
