/*
 * Describes one tile of an asymmetric story grid: a normal or featured story, a full-row
 * separator, or an external link. Each constructor fixes the type and reads the tile's base width
 * and height ratios from integer resources once. getColumnSpan and getRowSpan multiply those
 * ratios by a per-type factor. Equality is decided by story id.
 */
package com.galsalio.sdk.ui.storypicker.views;

import android.content.Context;
import android.os.Parcel;

import com.galsalio.sdk.R;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.utils.felipecsl.asymmetricgridview.AsymmetricItem;

public class StoryCardItem implements AsymmetricItem {

    public static final int NORMAL_STORY = 1;
    public static final int FEATURED_STORY = 2;
    public static final int DUMMY_SEP_STORY = 3;
    public static final int EXTERNAL_LINK_STORY = 4;

	private CharStory story;
    private String mExternalUrl;
    public int type;

    private int tileWidthRatio;
    private int tileHeightRatio;

    private Context mContext;

    public StoryCardItem(CharStory story, boolean isFeatured, Context context) {
		this.story = story;
		this.type = isFeatured ? FEATURED_STORY : NORMAL_STORY;
        this.mContext = context;
        tileWidthRatio = context.getResources().getInteger(R.integer.z2_story_picker_width_ratio);
        tileHeightRatio = context.getResources().getInteger(R.integer.z2_story_picker_height_ratio);
	}

    public StoryCardItem(Context context) {
        this.type = DUMMY_SEP_STORY;
        tileWidthRatio = context.getResources().getInteger(R.integer.z2_story_picker_width_ratio);
        tileHeightRatio = context.getResources().getInteger(R.integer.z2_story_picker_height_ratio);
        this.mContext = context;
    }

    public StoryCardItem(Context context, String url) {
        this.type = EXTERNAL_LINK_STORY;
        this.mContext = context;
        mExternalUrl = url;
        tileWidthRatio = context.getResources().getInteger(R.integer.z2_story_picker_width_ratio);
        tileHeightRatio = context.getResources().getInteger(R.integer.z2_story_picker_height_ratio);
    }

	/**
	 * Featured and link tiles are two base tiles wide, and a separator fills a whole row. For
	 * example, with a width ratio of 1 and 3 tiles per row, a separator spans 3 columns and a
	 * featured tile spans 2.
	 */
	@Override
	public int getColumnSpan() {
        boolean b = (this.type == FEATURED_STORY) || (this.type == EXTERNAL_LINK_STORY);
        if (b) {
            return  2 * tileWidthRatio;
        }
        else if (this.type == DUMMY_SEP_STORY) {
            return mContext.getResources().getInteger(R.integer.z2_story_picker_number_tiles_row) * tileWidthRatio;
        }
        else {
            return  tileWidthRatio;
        }
	}

	/**
	 * Featured, link and separator tiles are all two base tiles tall; normal tiles are one base
	 * tile tall.
	 */
	@Override
	public int getRowSpan() {
        boolean b = (this.type == FEATURED_STORY) || (this.type == EXTERNAL_LINK_STORY);
        if (b) {
            return  2 * tileHeightRatio;
        }
        else if (this.type == DUMMY_SEP_STORY) {
            return 2 * tileHeightRatio;
        }
        else {
            return  tileHeightRatio;
        }
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
	}

	public int getId() {
        // Separators and link tiles carry no story, so they all report the same id, 1000.
        return story != null ? story.getId() : 1000;
	}

    public String getExternalLink(){
        return mExternalUrl;
    }

	public CharStory getCharStory() {
		return story;
	}

	/**
	 * Two items are equal when they are the same object, or when both carry stories with the same
	 * id. An item without a story equals only itself.
	 */
	@Override
	public boolean equals(Object o) {

		boolean came = true;

		if (!(o instanceof StoryCardItem)) {
			came = false;
		}
		else if (o != this && (getCharStory() == null || ((StoryCardItem) o).getCharStory() == null
				|| getCharStory().getId() != ((StoryCardItem) o).getCharStory().getId())) {
			came = false;
		}

		return came;
	}
}
