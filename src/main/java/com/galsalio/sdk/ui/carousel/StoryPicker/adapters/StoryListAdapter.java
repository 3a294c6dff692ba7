/*
 * Shows story cards in an asymmetric grid and narrows them by the selected filter. addCollection
 * stores every story in two lists: mTotalStories holds the full set and listItems the shown cards.
 * filter builds a subset from the full set, and animateTo reshapes listItems into it through
 * removals, insertions and moves, each with its own notification. Featured cards, type 2, show the
 * full story image, while the others show a thumbnail under the content model's base URL. Optional
 * empty, loading and load-failed views are shown one at a time from the isLoading and isLoadFailed
 * flags, and tapping a card passes its story to the listener.
 */
package com.galsalio.sdk.ui.carousel.StoryPicker.adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.cache.extra.ImageConstants;
import com.galsalio.sdk.cache.extra.LoadingImageView;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.models.ContentJSONModel;
import com.galsalio.sdk.ui.chat.views.StoryPickerActivity;
import com.galsalio.sdk.ui.carousel.defaultCarousel.adapters.StoryCardItem;
import com.galsalio.sdk.utils.Utils;
import com.galsalio.sdk.utils.felipecsl.asymmetricgridview.AGVRecyclerViewAdapter;
import com.galsalio.sdk.utils.felipecsl.asymmetricgridview.AsymmetricItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class StoryListAdapter extends AGVRecyclerViewAdapter<StoryListAdapter.StoryListViewHolder> {

    private String TAG = "StoryListAdapter";

    /**
     * Together with isLoadFailed, decides which state view updateEmptyView shows.
     */
    private boolean isLoading;
    private boolean isLoadFailed;

    private View emptyView;
    private View loadingView;
    private View loadingFailedView;

    private Activity mContext;
    private int dummyCounter = 1;

    /**
     * Cards currently shown; animateTo changes it.
     */
    protected List<StoryCardItem> listItems;

    /**
     * Full set of cards from addCollection, used as the source of every filter.
     */
    protected List<StoryCardItem> mTotalStories;

    /**
     * Set in addCollection; binding reads it for the premium bundle lookup and the thumbnail base
     * URL.
     */
    private ContentJSONModel mShopModel;

    private StoryClickListener storyPickerListener;

    /**
     * Class to abstract the view behind the item in the list.
     */
    static class StoryListViewHolder extends RecyclerView.ViewHolder {

        private LoadingImageView mStoryImgView;
        private ImageView mStoryPremiumBadge;

        public StoryListViewHolder(View v) {
            super(v);
            mStoryImgView = (LoadingImageView) v.findViewById(R.id.story_character);
            mStoryPremiumBadge = (ImageView) v.findViewById(R.id.story_premium_badge);
        }
    }

    @Override
    public AsymmetricItem getItem(int position) {
        // Returns null for positions past the end instead of throwing.
        return (position < listItems.size()) ? listItems.get(position) : null;
    }


    @Override
    public int getItemCount() {
        return listItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        AsymmetricItem item = getItem(position);
        // Falls back to NORMAL_STORY when there is no item at that position.
        return (item != null) ? ((StoryCardItem) item).type : StoryCardItem.NORMAL_STORY;
    }

    public StoryListAdapter(Activity storyPickerActivity) {
        mContext = storyPickerActivity;
        listItems = new ArrayList<>(8);
        mTotalStories = new ArrayList<>(8);
    }

    /**
     * Appends only to listItems and not to mTotalStories, so the next filter call removes this
     * card again.
     */
    public void addItem(CharStory story) {
        listItems.add(new StoryCardItem(story, story.isFeatured(), mContext));
        notifyDataSetChanged();
        dummyCounter++;
    }

    public void addCollection(ArrayList<CharStory> stories) {
        // Loads the content model before binding, which needs it.
        mShopModel = GalsalioContext.getInstance().getContentModel();
        // Replaces both lists completely; the same StoryCardItem objects go into both.
        mTotalStories.clear();
        listItems.clear();
        dummyCounter = 1;
        for (CharStory story : stories) {
            StoryCardItem storyCardItem = new StoryCardItem(story, story.isFeatured(), mContext);
            mTotalStories.add(storyCardItem);
            listItems.add(storyCardItem);
            dummyCounter++;
        }
        notifyDataSetChanged();
        onLoadFinished();
    }

    @Override
    public StoryListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateView");

        // View type 1 gets the plain card layout; any other type gets the featured layout.
        View v = LayoutInflater.from(parent.getContext())
                .inflate((viewType == 1) ? R.layout.view_story_picker_card_item
                        : R.layout.view_story_picker_featured_card_item, parent, false);
        StoryListViewHolder viewHolder = new StoryListViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final StoryListViewHolder holder, int position) {
        Log.d(TAG, "onBindView");

        StoryCardItem item = listItems.get(position);

        holder.mStoryImgView.showProgressBar(false);
        // A placeholder color fills the card until the image loads, and the position tag lets
        // mStoryClickListener find the item.
        holder.mStoryImgView.setBackgroundColor(getLoadingColor(item.getCharStory().isPremium()));
        holder.mStoryImgView.setTag(position);

        boolean isFeatured = item.type == 2;

        setLayoutView(holder, item, isFeatured);
    }

    private void setLayoutView(final StoryListViewHolder holder, StoryCardItem item, boolean isFeatured) {
        boolean isPremium = item.getCharStory().isPremium();

        // On load, the placeholder color is cleared to transparent; on error, the color stays.
        ImageConstants.IImgLoadCallback listener = new ImageConstants.IImgLoadCallback() {
            @Override
            public void onImageLoaded() {
                holder.mStoryImgView.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
            }

            @Override
            public void onImageLoadError() {
            }
        };

        // Clears an image left over from the row this recycled view showed before.
        holder.mStoryImgView.clearImage();
        holder.mStoryPremiumBadge.setVisibility(isPremium ? View.VISIBLE : View.GONE);

        if (isPremium) {
            // Premium stories whose bundle is owned get the selected flag; unowned or unknown
            // bundles get the enabled flag.
            CharBundle bundle = mShopModel.getBundle(item.getCharStory().getBundleId());
            if (bundle != null && bundle.isOwned()) {
                holder.mStoryPremiumBadge.setBackgroundResource(R.drawable.z_ani_ic_premflag_selected);
            } else {
                holder.mStoryPremiumBadge.setBackgroundResource(R.drawable.z_ani_ic_premflag_enabled);
            }

        }

        // Featured cards use the device-specific URL of the full image, while others use the base
        // URL plus the thumbnail path.
        if (isFeatured) {
            holder.mStoryImgView.setImageUri(Utils.getDeviceSpecificURL(mContext, item.getCharStory().storyImage),
                    listener);
        } else {
            holder.mStoryImgView.setImageUri(mShopModel.baseUrl + item.getCharStory().storyThumbnail,
                    listener);
        }

        holder.mStoryImgView.setOnClickListener(mStoryClickListener);
    }

    @Override
    public void onViewRecycled(StoryListViewHolder holder) {
        // Drops the image when the view is recycled.
        holder.mStoryImgView.clearImage();
    }

    private View.OnClickListener mStoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int selectedPos = (int) view.getTag();
            if (storyPickerListener != null) {
                // Only when a listener is set, and only when the host is StoryPickerActivity,
                // clears its job before passing on the story.
                if (mContext instanceof StoryPickerActivity) {
                    ((StoryPickerActivity) mContext).getApp().getJob().clearJob();
                }
                storyPickerListener.onStoryItemSelected(listItems.get(selectedPos).getCharStory());
            }
        }
    };

    public void setListener(StoryClickListener listener) {
        storyPickerListener = listener;
    }

    public int getLoadingColor(boolean isPremium) {
        Resources r = mContext.getResources();
        int color;
        if (isPremium) {
            color = r.getColor(R.color.accent_mixed);
        } else {
            // nextInt(4) gives 0 to 3: 1 maps to secondary dark, 3 to brand, and 0 and 2 to
            // secondary, so free stories get secondary half the time.
            int index = (new Random().nextInt(4));
            switch (index) {
                case 1:
                    color = r.getColor(R.color.accent_secondary_dark);
                    break;
                case 3:
                    color = r.getColor(R.color.accent_brand);
                    break;
                case 2:
                default:
                    color = r.getColor(R.color.accent_secondary);
            }
        }
        return color;
    }

    /**
     * Order matters. With shown [A,B,C] and new [C,A], the removal step drops B to give [A,C],
     * there is nothing to add, and the move step shifts A from 0 to 1 to give [C,A].
     */
    public void animateTo(List<StoryCardItem> models) {
        applyAndAnimateRemovals(models);
        applyAndAnimateAdditions(models);
        applyAndAnimateMovedItems(models);
    }

    private void applyAndAnimateRemovals(List<StoryCardItem> newModels) {
        // Walks backwards so that removing index i does not shift the lower indexes still to be
        // checked.
        for (int i = listItems.size() - 1; i >= 0; i--) {
            final StoryCardItem model = listItems.get(i);
            if (!newModels.contains(model)) {
                removeItem(i);
            }
        }
    }

    private void applyAndAnimateAdditions(List<StoryCardItem> newModels) {
        // Inserting at i stays in range because every earlier new model is already in listItems by
        // then.
        for (int i = 0, count = newModels.size(); i < count; i++) {
            final StoryCardItem model = newModels.get(i);
            if (!listItems.contains(model)) {
                addItem(i, model);
            }
        }
    }

    private void applyAndAnimateMovedItems(List<StoryCardItem> newModels) {
        // Walks from the end, moving each model to its target index when it sits elsewhere.
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            final StoryCardItem model = newModels.get(toPosition);
            final int fromPosition = listItems.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    public StoryCardItem removeItem(int position) {
        final StoryCardItem model = listItems.remove(position);
        notifyItemRemoved(position);
        return model;
    }

    public void addItem(int position, StoryCardItem model) {
        listItems.add(position, model);
        notifyItemInserted(position);
    }

    public void moveItem(int fromPosition, int toPosition) {
        // Removing and then reinserting matches what notifyItemMoved reports.
        final StoryCardItem model = listItems.remove(fromPosition);
        listItems.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

    private Comparator<StoryCardItem> mRecentComparator = new Comparator<StoryCardItem>() {
        @Override
        public int compare(StoryCardItem lhs, StoryCardItem rhs) {
            // descending order
            return -Long.valueOf(lhs.getCharStory().lastAccessTime).compareTo(Long.valueOf(rhs.getCharStory().lastAccessTime));
        }
    };

    public void filter(FilterItem filterItem) {
        final List<StoryCardItem> filteredModelList = new ArrayList<>();

        // A null filter leaves the list as it is.
        if (filterItem == null) {
            return;
        }

        if (filterItem.type == FilterConstants.DYNAMIC_FILTER) {
            int filterId = filterItem.id;

            for (StoryCardItem model : mTotalStories) {
                List<Integer> sGroups = model.getCharStory().groups;

                if (sGroups != null && sGroups.size() > 0) {
                    for (Integer sGroupId : sGroups) {
                        // filterId is an int, so the Integer is unboxed and compared by value.
                        if (sGroupId == filterId) {
                            filteredModelList.add(model);
                            break;
                        }
                    }
                }
            }
        } else {
            // Picks the static filter kind by subType; any other subType leaves the new list
            // empty, which empties the shown list.
            switch (filterItem.subType) {
                case FilterConstants.STATIC_FILTER_TYPE_ALL:
                    filteredModelList.addAll(mTotalStories);
                    break;

                case FilterConstants.STATIC_FILTER_TYPE_RECENT:
                    // With listItems cleared, animateTo finds nothing to remove or move and
                    // rebuilds the list by insertions alone.
                    listItems.clear();
                    for (StoryCardItem model : mTotalStories) {
                        // Only stories with a positive lastAccessTime count as recent.
                        if (model.getCharStory().lastAccessTime > 0) {
                            filteredModelList.add(model);
                        }
                    }

                    Collections.sort(filteredModelList, mRecentComparator);
                    break;

                case FilterConstants.STATIC_FILTER_TYPE_PREMIUM:
                    for (StoryCardItem model : mTotalStories) {
                        if (model.getCharStory().isPremium()) {
                            filteredModelList.add(model);
                        }
                    }

                    break;
            }
        }

        animateTo(filteredModelList);
        // Redraws every row after the per-item notifications.
        notifyDataSetChanged();

        // Refreshes the state views, since the filtered list may now be empty.
        onLoadFinished();
    }

    protected void updateEmptyView() {
        View viewToShow = null;
        boolean isEmpty = isEmptyList();

        // loadFailed overrides empty
        if (loadingFailedView != null && isLoadFailed) {
            viewToShow = loadingFailedView;
        } else if (loadingView != null && (isLoading || isLoadFailed)) {
            viewToShow = loadingView;
        } else if (isEmpty) {
            viewToShow = emptyView;
        }

        showIfMatches(loadingView, viewToShow);
        showIfMatches(loadingFailedView, viewToShow);
        showIfMatches(emptyView, viewToShow);
    }

    /**
     * Shows only the chosen view, hides the rest and skips views that were never set.
     */
    private void showIfMatches(View v, View toShow) {
        if (v != null) {
            if (v == toShow) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
        }
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }

    public void setLoadingView(View loadingView) {
        this.loadingView = loadingView;
        updateEmptyView();
    }

    public void setLoadingFailedView(View loadFailedView) {
        loadingFailedView = loadFailedView;
        updateEmptyView();
    }

    public void setLoading(boolean loading) {
        this.isLoading = loading;
        // Starting a load clears an earlier failure.
        if (loading) {
            this.isLoadFailed = false;
        }
        updateEmptyView();
    }

    public void setLoadingFailed() {
        // Stays failed until setLoading(true) is called.
        this.isLoadFailed = true;
        updateEmptyView();
    }

    public boolean isEmptyList() {
        return listItems.size() == 0;
    }

    private void setEmptyList() {
        setLoading(false);
        updateEmptyView();
        notifyDataSetChanged();
    }

    /**
     * Clears only the loading flag; a failure flag set earlier stays until a new load starts.
     */
    private void onLoadFinished() {
        setLoading(false);
        updateEmptyView();
    }

    public void onLoadFailed() {
        setLoading(false);
        updateEmptyView();
    }

    public interface StoryClickListener {
        public void onStoryItemSelected(CharStory charStory);
    }

}
