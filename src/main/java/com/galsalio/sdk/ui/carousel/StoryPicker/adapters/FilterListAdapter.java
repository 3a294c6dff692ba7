/*
 * Feeds a RecyclerView with filter buttons and keeps track of which one is selected. init clears
 * the list, adds three static filters and one dynamic filter per story group from the shared
 * content model, selects the first item, then sorts by descending priority and refreshes. A tap
 * reaches onFilterSelected through the shared click listener. That method stores the new id and
 * position, redraws the old and new rows, sends a tracking event and informs the listener.
 * Selection is held both as an id, which drives highlighting, and as a position, which drives
 * getCurrentFilter, and the two can drift apart through setSelectedFilterId.
 */
package com.galsalio.sdk.ui.carousel.StoryPicker.adapters;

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
import java.util.List;

public class FilterListAdapter extends RecyclerView.Adapter<FilterListAdapter.FilterListViewHolder> {


    /**
     * Position of the last tapped row, which starts at 0. onFilterSelected uses it to redraw the
     * old row, and getCurrentFilter reads it.
     */
    private int mLastSelectedFilterPos;
    /**
     * Id of the highlighted filter. updateFilterView compares each item's id against it.
     */
    private int mSelectedFilterId;

    private Context mContext;

    protected List<FilterItem> listItems;

    private FilterListener mListener;

    /**
     * Class to abstract the view behind the item in the list.
     */
    static class FilterListViewHolder extends RecyclerView.ViewHolder {
        /**
         * Row root view, which carries the position tag and the click listener.
         */
        private View v;
        private Context context;

        private TextView mNameView;
        private ExtendedImageView mImgView;


        public FilterListViewHolder(Context context, View v) {
            super(v);

            this.v = v;
            this.context = context;

            mNameView = (TextView) v.findViewById(R.id.filter_name);
            mImgView = (ExtendedImageView) v.findViewById(R.id.filter_img);
        }
    }

    private Comparator<FilterItem> mFilterComparator = new Comparator<FilterItem>() {
        @Override
        public int compare(FilterItem lhs, FilterItem rhs) {
            // Sorts by descending priority: with priorities 5 and 9, compare(5, 9) returns 1, so 9
            // comes first. It compares instead of subtracting, so the MAX_VALUE and MIN_VALUE
            // priorities of the static filters cannot overflow.
            return lhs.priority < rhs.priority ? 1 : (lhs.priority == rhs.priority ? 0 : -1);
        }
    };

    private View.OnClickListener mFilterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the position that updateFilterView stored when the row was bound.
            int selectedPos = (int)view.getTag();
            FilterItem filterItem = listItems.get(selectedPos);

            onFilterSelected(filterItem, selectedPos);
        }
    };

    public FilterListAdapter(Context context) {
        mContext = context;
        listItems = new ArrayList<>(8);
    }

    @Override
    public FilterListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_filters_list_item, parent, false);

        FilterListViewHolder viewHolder = new FilterListViewHolder(mContext, v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(FilterListViewHolder holder, int position) {
        FilterItem filterItem = listItems.get(position);
        updateFilterView(holder, filterItem, position);
    }

    public int getItemCount() {
        return listItems.size();
    }

    private void updateFilterView(FilterListViewHolder viewHolder, FilterItem filterItem, int position) {

        // The position tag is read back by mFilterClickListener to find the tapped item.
        viewHolder.v.setTag(position);
        viewHolder.v.setOnClickListener(mFilterClickListener);

        viewHolder.mNameView.setText(filterItem.name);

        if (filterItem.id == mSelectedFilterId) {
            viewHolder.mNameView.setTextColor(mContext.getResources().getColor(R.color.accent_brand));
        } else {
            viewHolder.mNameView.setTextColor(mContext.getResources().getColor(R.color.neutral_dark));
        }

        // Clears any image left from the row this recycled view showed before.
        viewHolder.mImgView.clearImage();

        // Static filters use bundled drawables, while dynamic filters load a URL made from the
        // content model's base URL.
        if (filterItem.type == FilterConstants.STATIC_FILTER){
            if (filterItem.id == mSelectedFilterId) {
                viewHolder.mImgView.setImageResource(filterItem.selectedRscId);
            } else {
                viewHolder.mImgView.setImageResource(filterItem.defaultRscId);
            }
        } else if (filterItem.type == FilterConstants.DYNAMIC_FILTER){
            // mShopModel is set in addDynamicFilters, and dynamic items are only added when it is
            // non-null.
            String baseURL = mShopModel.baseUrl;

            if (filterItem.id == mSelectedFilterId) {
                // Uses the selected icon and falls back to the default icon when the selected URL
                // is null; the else branch applies the reverse fallback.
                viewHolder.mImgView.setImageUrl(baseURL + Utils.getDeviceSpecificURL(mContext, (filterItem.selectedRscUrl != null ? filterItem.selectedRscUrl : filterItem.defaultRscUrl)));
            } else {
                viewHolder.mImgView.setImageUrl(baseURL + Utils.getDeviceSpecificURL(mContext, (filterItem.defaultRscUrl != null ? filterItem.defaultRscUrl : filterItem.selectedRscUrl)));
            }
        }
    }

    /**
     * Content model read in addDynamicFilters, kept for its base URL when binding.
     */
    private ContentJSONModel mShopModel;

    /**
     * Rebuilds the list on every call; clearing first keeps the static filters from being added
     * twice.
     */
    public void init() {
        listItems.clear();
        fetchFilters();
    }

    private void fetchFilters() {
        addStaticFilters();
        addDynamicFilters();

        // The list is never empty here because addStaticFilters always adds three items, so index
        // 0 is All (id MAX_VALUE). All has the highest priority and Collections.sort is stable, so
        // All also stays at position 0 after sorting, matching mLastSelectedFilterPos's starting
        // value of 0.
        mSelectedFilterId = listItems.get(0).id;
        onFiltersLoaded();

    }

    private void addDynamicFilters() {
        mShopModel = GalsalioContext.getInstance().getContentModel();
        // Without a content model or with no groups, only the static filters are shown.
        if (mShopModel != null && mShopModel.groups != null && mShopModel.groups.size() > 0) {
            List<StoryGroup> globalGroups = mShopModel.groups;
            for (int i = 0; i < globalGroups.size(); i++) {
                StoryGroup sGroup = globalGroups.get(i);

                // The group weight becomes the priority, the inactive icon the default URL and the
                // active icon the selected URL.
                FilterItem filterItem = new FilterItem(sGroup.getGroupId(), sGroup.getWeight(), FilterConstants.DYNAMIC_FILTER,
                        sGroup.getIdString(), sGroup.groupName(), sGroup.getIconInactive(), sGroup.getIconActive());

                listItems.add(filterItem);
            }
        }
    }

    private void onFiltersLoaded() {
        // Resulting order: All (MAX_VALUE), Recent (MAX_VALUE-1), groups by weight, then Premium
        // (MIN_VALUE) last.
        Collections.sort(listItems, mFilterComparator);
        notifyDataSetChanged();
    }

    private void onFilterSelected(FilterItem filterItem, int filterPos) {

        // Runs only when the id differs from the current selection, so
        // tapping the selected filter again does nothing.
        if (mSelectedFilterId != filterItem.id) {
            mSelectedFilterId = filterItem.id;

            // Redraws the previously selected row first so it loses its highlight, then the newly
            // selected row.
            notifyItemChanged(mLastSelectedFilterPos);
            mLastSelectedFilterPos = filterPos;
            notifyItemChanged(mLastSelectedFilterPos);

            GalsalioContext.tracker().trackAdjust(AdjustEvent.FILTER_SELECTED(filterItem.idString));

            // The listener is optional, so a null listener only skips the callback.
            if (mListener != null) {
                mListener.onFilterItemSelected(filterItem);
            }
        }
    }

    /**
     * Changes only the highlighted id. mLastSelectedFilterPos is left as it was, so
     * getCurrentFilter still uses the earlier position.
     */
    public void setSelectedFilterId(int filterId) {
        mSelectedFilterId = filterId;
        notifyDataSetChanged();
    }

    /**
     * Linear search by id that returns null when nothing matches.
     */
    private FilterItem getFilterById(int filterId) {
        if (listItems != null) {
            for (FilterItem item : listItems) {
                if (item.id == filterId) return item;
            }
        }

        return null;
    }

    private void addStaticFilters() {
        // In each static filter, the first string goes into idString, which getNameForTracking and
        // the tracking event use; the second is the displayed name.
        FilterItem allFilter = new FilterItem(Integer.MAX_VALUE, Integer.MAX_VALUE, FilterConstants.STATIC_FILTER,
                mContext.getResources().getString(R.string.z2_filter_all_en), mContext.getResources().getString(R.string.z2_filter_all),
                R.drawable.z_ani_ic_all_enabled, R.drawable.z_ani_ic_all_selected, FilterConstants.STATIC_FILTER_TYPE_ALL);

        listItems.add(allFilter);

        FilterItem recentFilter = new FilterItem(Integer.MAX_VALUE-1, Integer.MAX_VALUE-1, FilterConstants.STATIC_FILTER,
                mContext.getResources().getString(R.string.z2_filter_recent_en), mContext.getResources().getString(R.string.z2_filter_recent),
                R.drawable.z_ani_ic_recent_enabled, R.drawable.z_ani_ic_recent_selected,  FilterConstants.STATIC_FILTER_TYPE_RECENT);

        listItems.add(recentFilter);

        FilterItem premiumFilter = new FilterItem(Integer.MIN_VALUE, Integer.MIN_VALUE, FilterConstants.STATIC_FILTER,
                mContext.getResources().getString(R.string.z2_filter_premium_en), mContext.getResources().getString(R.string.z2_filter_premium),
                R.drawable.z_ani_ic_premium_enabled, R.drawable.z_ani_ic_premium_selected,  FilterConstants.STATIC_FILTER_TYPE_PREMIUM);

        listItems.add(premiumFilter);
    }

    public FilterItem getCurrentFilter() {
        // Returns the item at the last tapped position. Before any tap that is position 0, the All
        // filter after sorting.
        return listItems.get(mLastSelectedFilterPos);
    }

    /**
     * Callback fired once per real change of selection.
     */
    public interface FilterListener {
        public void onFilterItemSelected(FilterItem filterItem);
    }

    /**
     * Passing null turns off selection callbacks.
     */
    public void setListener(FilterListener listener) {
        mListener = listener;
    }
}
