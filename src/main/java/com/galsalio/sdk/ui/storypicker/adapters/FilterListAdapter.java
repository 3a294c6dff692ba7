/*
 * Backs a RecyclerView of story filters and keeps one of them highlighted. init() clears the list,
 * adds two bundled filters and one remote filter per story group, picks the first entry and sorts
 * by descending priority. Each bound row stores its position as a view tag so the shared click
 * listener can find its item. A click goes through onFilterSelected, which moves the selection,
 * refreshes the old and new rows, sends a tracking event and notifies the listener.
 */
package com.galsalio.sdk.ui.storypicker.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.cache.extra.ExtendedImageView;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.models.ContentJSONModel;
import com.galsalio.sdk.models.video.StoryGroup;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class FilterListAdapter extends RecyclerView.Adapter<FilterListAdapter.FilterListViewHolder> {

    static class FilterListViewHolder extends RecyclerView.ViewHolder {

    	private View v;
        private Context context;
		
		private TextView mNameView;
        private ExtendedImageView mImgView;

        public FilterListViewHolder(Context context, View v) {
            super(v);
			this.v = v;
			this.context = context;

            mNameView = (TextView) v.findViewById(R.id.filter_name);
            mImgView  = (ExtendedImageView) v.findViewById(R.id.filter_img);
        }
    }

    public interface FilterListener {
    	void onFilterItemSelected(FilterItem filterItem);
    }
    
	/**
	 * After init() this list is in priority order, and view tags, mLastSelectedFilterPos and
	 * getCurrentFilter() all index into it.
	 */
	protected List<FilterItem> mListItems;
    private ContentJSONModel   mShopModel;

	private FilterListener mListener;
    private Context mContext;

	/**
	 * Binding compares each item's id with this value to pick colors and icons, while the position
	 * below is the row that gets refreshed when the selection moves.
	 */
	private int mSelectedFilterId;
    private int mLastSelectedFilterPos;

	/**
	 * Orders by descending priority: priorities 5 and 9 give compare(5, 9) = 1, so the 9 item
	 * comes first, and equal priorities return 0.
	 */
	private Comparator<FilterItem> mFilterComparator = new Comparator<FilterItem>() {
		
		public int compare( FilterItem item1, FilterItem item2 ) {
			return item1.priority < item2.priority ? 1 : (item1.priority == item2.priority ? 0 : -1);
		}
	};


	public FilterListAdapter(Context context) {
        this.mContext = context;
	    this.mListItems = new ArrayList<FilterItem>(8);
	}

	@Override
	public FilterListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_filters_list_item, parent, false);
        return new FilterListViewHolder(mContext, view);
	}

	@Override
    public void onBindViewHolder(FilterListViewHolder holder, int position) {
        updateFilterView(holder, mListItems.get(position), position);
    }

	@Override
	public int getItemCount() {
		return mListItems.size();
	}

    private View.OnClickListener mFilterClickListener = new View.OnClickListener() {

		@Override
        public void onClick(View view) {
			// updateFilterView set the tag to the adapter position, so the tag indexes mListItems
			// directly.
			int selectedPos = (Integer) view.getTag();
            FilterItem filterItem = mListItems.get(selectedPos);
            onFilterSelected(true, filterItem, selectedPos);
        }
    };
	
	
	private void updateFilterView(FilterListViewHolder viewHolder, FilterItem filterItem, int position) {
		viewHolder.v.setTag(position);
		viewHolder.v.setOnClickListener(mFilterClickListener);

		viewHolder.mNameView.setText(filterItem.name);
		if (filterItem.id == mSelectedFilterId) {
			// A selected item's label color depends on subType, with 3 getting a different accent
			// from the others; unselected items share one neutral color.
			if(filterItem.subType == 3) {
                viewHolder.mNameView.setTextColor(mContext.getResources().getColor(R.color.accent_mixed_red));
            } else {
                viewHolder.mNameView.setTextColor(mContext.getResources().getColor(R.color.accent_brand));
            }
		} else {
			viewHolder.mNameView.setTextColor(mContext.getResources().getColor(R.color.neutral_dark));
		}

		// Clears the old image so a recycled row does not keep the icon of the item it showed
		// before.
		viewHolder.mImgView.clearImage();

		// type 1: bundled drawable, type 2: remote image
		if (filterItem.type == 1) {
            if (filterItem.id == mSelectedFilterId) {
                viewHolder.mImgView.setImageResource(filterItem.selectedRscId);
            } else {
				viewHolder.mImgView.setImageResource(filterItem.defaultRscId);
			}
        } else if (filterItem.type == 2) {
            // mShopModel is only assigned in addDynamicFilters, which creates type 2 items only
            // when it is non-null. Each path falls back to the other state's path when its own is
            // null, then is made device specific and prefixed with the base URL.
            String baseURL = mShopModel.baseUrl;
            if (filterItem.id == mSelectedFilterId) {
                viewHolder.mImgView.setImageUrl(baseURL + Utils.getDeviceSpecificURL(mContext, (filterItem.selectedRscUrl != null ? filterItem.selectedRscUrl : filterItem.defaultRscUrl)));
			} else {
				viewHolder.mImgView.setImageUrl(baseURL + Utils.getDeviceSpecificURL(mContext, (filterItem.defaultRscUrl != null ? filterItem.defaultRscUrl : filterItem.selectedRscUrl)));
			}
		}
	}

	public void init() {
		mListItems.clear();
		fetchFilters();
	}

	private void fetchFilters() {
        addStaticFilters();
        addDynamicFilters();

		// Initial selected filter
		mSelectedFilterId = mListItems.get(0).id;
		mLastSelectedFilterPos = 0;

        onFiltersLoaded();
	}

	private void addDynamicFilters() {
        // get all stories + remote filters
        mShopModel = GalsalioContext.getInstance().getContentModel();

        // - add remote filters
        if (mShopModel != null && mShopModel.groups != null && mShopModel.groups.size() > 0) {
	        // Each group becomes a type 2 filter whose priority is the group weight, with the
	        // inactive icon as default and the active one as selected.
	        List<StoryGroup> globalGroups = mShopModel.groups;
			for ( int i = 0; i < globalGroups.size() ; i++ ) {
				StoryGroup sGroup = globalGroups.get(i);
					
				FilterItem filterItem = new FilterItem(
					sGroup.getGroupId(),
                    sGroup.getWeight(),
					2,
					sGroup.getIdString(),
					sGroup.groupName(),
					sGroup.getIconInactive(),
					sGroup.getIconActive());
				mListItems.add(filterItem);
			}
        }
	}

	private void onFiltersLoaded() {
        Collections.sort(mListItems, mFilterComparator);
        notifyDataSetChanged();
    }

    private void onFilterSelected(boolean isUserSelected, FilterItem filterItem, int filterPos) {
		// A tap on the filter already selected, matched by id or by position, does nothing. Calls
		// from setSelectedFilterId skip this check, so they always track and notify.
		if (isUserSelected && (mSelectedFilterId == filterItem.id || mLastSelectedFilterPos == filterPos)) {
			return;
		}
		mSelectedFilterId = filterItem.id;
		
		// Refreshes the previously highlighted row first, then the new one, so both rebind against
		// the new mSelectedFilterId.
		notifyItemChanged(mLastSelectedFilterPos);
		mLastSelectedFilterPos = filterPos;
		notifyItemChanged(mLastSelectedFilterPos);

		GalsalioContext.tracker().trackAdjust(AdjustEvent.FILTER_SELECTED(filterItem.idString));

		if (mListener != null) {
			mListener.onFilterItemSelected(filterItem);
		}
	}

	public void setSelectedFilterId(int filterId) {
		mSelectedFilterId = filterId;
		// force selected position
		if (mListItems != null) {
			// Records the position of the first item with this id. If none matches, the old
			// position stays and no listener call follows.
			for (int i = 0; i < mListItems.size(); i++) {
				FilterItem fItem = mListItems.get(i);
				if (fItem.id == filterId) {
					mLastSelectedFilterPos = i;
					break;
				}
			}
		}

		notifyDataSetChanged();

		FilterItem filterItem = getFilterById(filterId);
		if (filterItem != null) {
			onFilterSelected(false, filterItem, mLastSelectedFilterPos);
		}
	}

	private FilterItem getFilterById(int filterId) {
		if (mListItems != null) {
			Iterator<FilterItem> iterator = mListItems.iterator();
			while (iterator.hasNext()) {
				FilterItem filterItem = iterator.next();
				if (filterItem.id == filterId) {
					return filterItem;
				}
			}
		}
		return null;
	}

    /**
     * The two bundled filters get the top priorities, Integer.MAX_VALUE and one less, so after the
     * descending sort "All" is first and "Mine" second.
     */
    private void addStaticFilters() {
        FilterItem filterItem = new FilterItem(
                Integer.MAX_VALUE,
                Integer.MAX_VALUE,
                1,
                mContext.getResources().getString(R.string.z2_filter_all_en),
                mContext.getResources().getString(R.string.z2_filter_all),
                R.drawable.create_icon_all_normal,
                R.drawable.create_icon_all_selected,
                1);
        mListItems.add(filterItem);

        FilterItem filterItemMine = new FilterItem(
                2147483646,
                2147483646,
                1,
                mContext.getResources().getString(R.string.z2_filter_mine_en),
                mContext.getResources().getString(R.string.z2_filter_mine),
                R.drawable.create_icon_mine_normal,
                R.drawable.create_icon_mine_selected,
                4);
        mListItems.add(filterItemMine);
    }

	/**
	 * Uses the stored position, so it throws if called before init() fills the list.
	 */
	public FilterItem getCurrentFilter() {
		return mListItems.get(mLastSelectedFilterPos);
	}
	
	public void setListener(FilterListener listener) {
		mListener = listener;
	}

}
