/*
 * Backs a RecyclerView of story cards with one footer row after the cards. It also shows or hides
 * loading, empty and load-failed views, and tracks selection overlays and drag reordering.
 * addCollection fills both mTotalStories (the full set) and mListItems (what is displayed), and
 * loads the content model that binding reads, so it must run before any card is bound. filter with
 * subType 4 rebuilds mListItems and the mMyStories snapshot from mTotalStories, using the current
 * user's ordered stories, owned bundles and finished tasks. Each view holder sends its clicks back
 * to the adapter, which passes them on to the selection listener or the story picker listener.
 */
package com.galsalio.sdk.ui.storypicker.adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.cache.extra.ImageConstants;
import com.galsalio.sdk.cache.extra.LoadingImageView;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.TasksDatabaseHelper;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.models.ContentJSONModel;
import com.galsalio.sdk.models.GalsalioUser;
import com.galsalio.sdk.ui.ads.UnlockTimer;
import com.galsalio.sdk.ui.storypicker.fragments.StoryPickerFragment;
import com.galsalio.sdk.ui.storypicker.views.StoryCardItem;
import com.galsalio.sdk.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class StoryListAdapter extends SelectableAdapter implements RecyclerItemTouchHelperCallback.ItemTouchHelperAdapter {

    private String TAG = DefaultLogger.makeLogTag(StoryListAdapter.class);
    private boolean isLoading;
    private View mLoadingView;
    private View mEmptyView;
    private View mLoadingFailedView;
    private boolean isLoadFailed;
    private Activity mContext;
    private ContentJSONModel mShopModel;
    /**
     * Last filter subType; disableFeaturedIfNecessary uses featured layouts only while this is not
     * 4.
     */
    private int mLastFilterUsed = 1;
    private boolean mIsItemsDragged;
    private int mDummyCounter = 1;
    private StoryPickerFragment.StoryActionListener mStoryPickerListener;
    private StoryListViewHolder.ViewItemClickListener mSelectionListener;
    /**
     * mListItems is the displayed list. mTotalStories holds every story from the last
     * addCollection and shares the same StoryCardItem objects. mMyStories is the list left by the
     * last filter call, which isChanged compares against. mSelectedStories holds story ids to
     * reselect when filtering.
     */
    protected List<StoryCardItem> mListItems;
    protected List<StoryCardItem> mTotalStories;
    protected List<StoryCardItem> mMyStories;
    protected Set<String> mSelectedStories;
    /**
     * Sorts by lastAccessTime, largest first: values 5, 0 and -2 come out in that order.
     */
    private Comparator<StoryCardItem> mRecentComparator = new Comparator<StoryCardItem>() {
        @Override
        public int compare(StoryCardItem lhs, StoryCardItem rhs) {

            return Long.valueOf(rhs.getCharStory().lastAccessTime).compareTo(Long.valueOf(lhs.getCharStory().lastAccessTime));
        }
    };

    /**
     * Constructor
     *  @param storyPickerActivity        The context to use
     * @param listener          Interface callback listener when view is clicked
     * @param selectionListener Listener notified about selection changes
     */
    public StoryListAdapter(Activity storyPickerActivity, StoryListViewHolder.ViewItemClickListener listener, OnSelectionChangeListener selectionListener) {
        // Selection state and its callbacks are handled by the inherited SelectableAdapter.
        super(selectionListener);
        mContext = storyPickerActivity;
        // create a new ArrayList
        mListItems = new ArrayList<>(8);
        mTotalStories = new ArrayList<>(8);
        mMyStories = new ArrayList<>(8);
        mSelectionListener = listener;
    }

    /**
     * The story is added to mListItems only, so a later filter over mTotalStories will not include
     * it.
     */
    public void addItem(CharStory item) {
        // Add story and notify the adapter data has been changed
        mListItems.add(new StoryCardItem(item, item.isFeatured(), mContext));
        notifyDataSetChanged();

        mDummyCounter++;
    }

    /**
     * Replaces both lists with new cards built from the collection; an empty collection leaves
     * only the footer row.
     */
    public void addCollection(ArrayList<CharStory> collection) {
        // Get content model
        mShopModel = GalsalioContext.getInstance().getContentModel();

        // Reset Counter

        mTotalStories.clear();
        mListItems.clear();
        mDummyCounter = 1;

        for (CharStory story : collection) {
            StoryCardItem itemToAdd = new StoryCardItem(story, story.isFeatured(), mContext);
            mTotalStories.add(itemToAdd);
            mListItems.add(itemToAdd);
            mDummyCounter++;
        }

        notifyDataSetChanged();
        // Clears the loading flag so the empty view is shown if the collection was empty.
        onLoadFinished();
    }

    /**
     * Rows are the stories plus the footer: 3 stories give 4 rows, 0 stories give 1 (the footer
     * alone), and a null list gives 0.
     */
    @Override
    public int getItemCount() {

        // One extra slot for the footer
        final int emptyView = mListItems == null ? 0 : mListItems.size() == 0 ? 1 : mListItems.size() + 1;

        return emptyView;
    }

    /**
     * View types are 3 for the footer, 1 for a normal card and 2 for a featured card; a null item
     * falls back to 1.
     */
    @Override
    public int getItemViewType(int position) {

        int type = 1;
        if (isFooter(position)) {
            type = 3;
        } else {
            StoryCardItem storyItem = mListItems.get(position);

            if (storyItem != null) {
                type = storyItem.type;
            }
        }

        return type;
    }

    /**
     * Checks if the provided position is the last on in the list
     * @param position
     * @return True if it is the last position
     */
    public boolean isFooter(int position) {
        // The footer sits one past the last story: with 3 stories it is at position 3.
        return position == mListItems.size();
    }

    @SuppressWarnings("unchecked")
    @Override
    public StoryListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DefaultLogger.d(TAG, "onCreateView");

        StoryListViewHolder viewHolder;
        // The footer uses a holder built with the one-argument constructor, so it has no child
        // views and no click listener.
        if (viewType == 3) {
            View mainView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_my_story_picker_footer_item, parent, false);
            // Footer
            viewHolder = new StoryListFooterViewHolder(mainView);

        } else {

            // Create a new view.
            View mainView = LayoutInflater.from(parent.getContext())
                    .inflate(viewType == 1 ? R.layout.view_my_story_card_item : R.layout.view_my_story_featured_card_item, parent, false);


            // Create a ViewHolder and initialize its views.
            viewHolder = new StoryListViewHolder(mainView, mSelectionListener, this);
        }

        return viewHolder;
    }

    @Override public void onBindViewHolder(StoryListViewHolder holder, int position) {
        DefaultLogger.d(TAG, "onBindView");

        // Footer holders have null view fields, so they must not reach the binding below.
        if (isFooter(position)) {
            return;
        }

        // In case of some problem when the list is empty
        if (position < mListItems.size()) {
            final StoryCardItem item = mListItems.get(position);

            // A placeholder colour fills the card until the image callback makes the background
            // transparent.
            holder.mStoryImgView.showProgressBar(false);
            holder.mStoryImgView.setBackgroundColor(getLoadingColor(item.getCharStory().isPremium()));
            setLayoutView(holder, item, item.type == 2);
        }
    }

    /**
     * Binds the badge, lock timer, image and selection overlay of one card. It reads mShopModel,
     * so addCollection must have run first.
     */
    private void setLayoutView(final StoryListViewHolder holder, final StoryCardItem item, final boolean isFeatured) {

        final boolean isPremium = item.getCharStory().isPremium();
        // On a load error the placeholder colour stays visible.
        ImageConstants.IImgLoadCallback listener = new ImageConstants.IImgLoadCallback() {
            @Override public void onImageLoaded() {
                holder.mStoryImgView.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
            }

            @Override public void onImageLoadError() {

            }
        };

        // Clears the recycled holder's old image before the new one loads.
        holder.mStoryImgView.clearImage();
        holder.mStoryPremiumBadge.setVisibility(isPremium ? View.VISIBLE : View.GONE);
        final CharBundle bundle = mShopModel.getBundle(item.getCharStory().getBundleId());
        final CharStory charStory = item.getCharStory();
        // An available task that is not yet finished shows the locked icon. A finished task shows
        // a running unlock timer. Without a task, the premium flag shows unless the bundle is free
        // or owned. This overrides the visibility set from isPremium above. A timer started for
        // the story this holder showed before is stopped first.
        holder.mUnlockTimer.cancel();
        if (TasksDatabaseHelper.isTaskAvailable(bundle, charStory)) {
            if (!TasksDatabaseHelper.isTaskFinished(mContext, charStory)) {
                holder.mStoryPremiumBadge.setVisibility(View.VISIBLE);
                holder.mLockTimerView.setVisibility(View.GONE);
                holder.mStoryPremiumBadge.setBackgroundResource(R.drawable.create_icon_locked);
            }
            else{
                holder.mStoryPremiumBadge.setBackgroundResource(R.drawable.create_icon_timer);
                holder.mStoryPremiumBadge.setVisibility(View.GONE);
                holder.mLockTimerView.setVisibility(View.VISIBLE);
                // The holder is the tick listener, so the countdown text updates on it and
                // onFinished swaps in the locked icon.
                holder.mUnlockTimer.setListener(holder);
                holder.mUnlockTimer.start(mContext, charStory);
            }
        } else {
            holder.mLockTimerView.setVisibility(View.GONE);
            if (bundle.isFree() || bundle.isOwned()) {
                holder.mStoryPremiumBadge.setVisibility(View.GONE);
            } else {
                holder.mStoryPremiumBadge.setBackgroundResource(R.drawable.z_ani_ic_premflag_enabled);
                holder.mStoryPremiumBadge.setVisibility(View.VISIBLE);
            }
        }

        // Featured cards load the full story image through a device-specific URL; other cards load
        // the thumbnail path appended to the model's baseUrl.
        if (isFeatured) {
            holder.mStoryImgView.setImageUri(Utils.getDeviceSpecificURL(mContext, item.getCharStory().storyImage), listener);
        } else {
            holder.mStoryImgView.setImageUri(mShopModel.baseUrl + item.getCharStory().storyThumbnail, listener);
        }

        // The overlay is visible only while the story is selected.
        holder.overlyView.setVisibility(!isSelected(item.getCharStory().storyId) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onViewRecycled(StoryListViewHolder holder) {
        // Footer holders have no image view, so they are skipped.
        if (!(holder instanceof StoryListFooterViewHolder)) {
            holder.mStoryImgView.clearImage();
        }
    }

    public void setListener(StoryPickerFragment.StoryActionListener storyPickerListener) {
        mStoryPickerListener = storyPickerListener;
    }

    /**
     * Premium stories always get accent_mixed_red. Other stories draw 0 to 3 at random; 0 and 2
     * both map to accent_secondary, so it has a 2 in 4 chance. A new draw happens on every bind,
     * so the colour can change when a card is rebound.
     */
    public int getLoadingColor(boolean isPremium) {
        Resources r = mContext.getResources();
        int color;
        if (isPremium) {
            color = r.getColor(R.color.accent_mixed_red);
        } else {
            int randomInt = new Random().nextInt(4);
            switch (randomInt) {
                case 1:
                    color = r.getColor(R.color.accent_secondary_dark);
                    break;
                case 2:
                    color = r.getColor(R.color.accent_secondary);
                    break;
                case 3:
                    color = r.getColor(R.color.accent_brand_red);
                    break;
                default:
                    color = r.getColor(R.color.accent_secondary);
            }
        }
        return color;
    }

    /**
     * Keeps the caller's set by reference; filter reads it to restore selection.
     */
    public void setSelectedStories(Set<String> storyList) {
        this.mSelectedStories = storyList;
    }

    /**
     * Filters out all items that don't match.
     *
     * @param filterItem The filter used to filter out items
     */
    public void filter(final FilterItem filterItem) {

        final List<StoryCardItem> filteredModelList = new ArrayList<>();
        final GalsalioUser user = GalsalioContext.getInstance().getCurrentUser();

        if (filterItem != null) {
            // Save last used filter for refresh
            mLastFilterUsed = filterItem.subType;

            final ContentJSONModel contentJSONModel = GalsalioContext.getInstance().getContentModel();

            switch (filterItem.subType) {
                case 4:
                    mListItems.clear();
                    mMyStories.clear();
                    // Check if user is logged in
                    if (user != null && user.getParseUser() != null && user.isLoggedIn()) {
                        Map<String, Object> parseOwnedBundles = user.getOwnedBundles();
                        final List<String> parseOrderedStories = user.getOrderedStories();

                        for (final StoryCardItem story : mTotalStories) {
                            final String storyId = String.valueOf(story.getCharStory().storyId);
                            final String parentBundleId = String.valueOf(story.getCharStory().getBundleId());

                            // A story is listed when its id is in the user's ordered list and its
                            // bundle is owned. It is given lastAccessTime equal to minus its
                            // index: for the order ["12","7"], story 12 gets 0 and story 7 gets
                            // -1, so the descending sort keeps the user's order.
                            if (parseOrderedStories.contains(storyId)) {
                                if (parseOwnedBundles.containsKey(parentBundleId)) {
                                    int index = parseOrderedStories.indexOf(storyId);

                                    // Also add it to the filtered result
                                    if (!filteredModelList.contains(story)) {
                                        filteredModelList.add(story);
                                    }

                                    story.getCharStory().lastAccessTime = -index;
                                }
                            }

                            // Verify Tasks
                            CharBundle charBundle = contentJSONModel.getBundle(story.getCharStory().getBundleId());
                            if (TasksDatabaseHelper.isTaskAvailable(charBundle, story.getCharStory())
                                    && TasksDatabaseHelper.isTaskFinished(mContext, story.getCharStory())) {
                                if (!filteredModelList.contains(story)) {
                                    filteredModelList.add(story);
                                }

                                story.getCharStory().lastAccessTime = TasksDatabaseHelper.getTaskTimeStamp(mContext, story.getCharStory());
                            }
                        }

                        // Sort by most recent access
                        Collections.sort(filteredModelList, mRecentComparator);

                        // Reselect last selections
                        if (mSelectedStories != null && mSelectedStories.size() > 0) {
                            for (int i = 0; i < filteredModelList.size(); i++) {
                                final StoryCardItem storyCardItem = filteredModelList.get(i);
                                if (mSelectedStories.contains(storyCardItem.getCharStory().storyId + "")) {
                                    selectSilent(storyCardItem.getCharStory().storyId, i);
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }

            // Make sure we don't override featured stories if not on mystories
            disableFeaturedIfNecessary(filteredModelList);

            // Save total list of Mystories or story preview
            mMyStories.addAll(filteredModelList);

            // Update the list data
            mListItems.addAll(filteredModelList);
            notifyDataSetChanged();

            onLoadFinished();
        }
    }

    /**
     * Sets the view type of each card: 2 (featured layout) for a featured story when the last
     * filter was not 4, otherwise 1.
     */
    private void disableFeaturedIfNecessary(List<StoryCardItem> filteredList) {
        for (final StoryCardItem storyCard : filteredList) {
            if (storyCard.getCharStory().isFeatured() && mLastFilterUsed != 4) {
                storyCard.type = 2;
            } else {
                storyCard.type = 1;
            }
        }
    }

    /**
     * Picks at most one view to show, in this priority: the failed view if it is set and loading
     * failed; otherwise the loading view while loading, or after a failure when no failed view is
     * set; otherwise the empty view when there are no stories. All three views are then updated,
     * so the others are hidden.
     */
    protected void updateEmptyView() {
        boolean isEmpty = isEmptyList();

        View viewToShow = null;
        if (mLoadingFailedView != null && isLoadFailed) {
            viewToShow = mLoadingFailedView;
        } else if (mLoadingView != null && (isLoading || isLoadFailed)) {
            viewToShow = mLoadingView;
        } else if (isEmpty) {
            viewToShow = mEmptyView;
        }

        showIfMatches(mLoadingView, viewToShow);
        showIfMatches(mLoadingFailedView, viewToShow);
        showIfMatches(mEmptyView, viewToShow);
    }

    /**
     * Null views are skipped, so any of the three views may be left unset.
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

    public void setmEmptyView(View emptyView) {
        // Hides the previous empty view so it does not stay visible after being replaced.
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.GONE);
        }
        mEmptyView = emptyView;
        updateEmptyView();
    }


    public void setLoadingView(View loadingView) {
        mLoadingView = loadingView;
        updateEmptyView();
    }

    public void setLoadingFailedView(View loadFailedView) {
        mLoadingFailedView = loadFailedView;
        updateEmptyView();
    }

    /**
     * Starting a load clears the failure flag, so the loading view replaces the failed view.
     */
    public void setLoading(boolean loading) {
        isLoading = loading;
        if (isLoading) {
            isLoadFailed = false;
        }
        updateEmptyView();
    }

    public void setLoadingFailed() {
        isLoadFailed = true;
        updateEmptyView();
    }


    /**
     * Counts stories only; the footer row is not included.
     */
    public boolean isEmptyList() {
        return mListItems.size() <= 0;
    }

    private void setEmptyList() {
        setLoading(false);
        updateEmptyView();
        notifyDataSetChanged();
    }

    private void onLoadFinished() {
        setLoading(false);
        updateEmptyView();
    }

    /**
     * The loading flag is cleared before the failure flag is set. The final update shows the
     * failed view, or the loading view when no failed view is set.
     */
    public void onLoadFailed() {
        setLoading(false);
        isLoadFailed = true;
        updateEmptyView();
    }

    public void onStorySelected(int pos) {
        // The size check excludes the footer position.
        if (mStoryPickerListener != null && pos < mListItems.size()) {
            mStoryPickerListener.onStoryItemSelected(mListItems.get(pos).getCharStory(), pos);
        }
    }

    public boolean onStoryClicked(int pos) {
        // The selection listener receives the story id and the position. Its result tells onClick
        // whether selection mode handled the click; positions outside the stories return false.
        return pos < mListItems.size() ? mSelectionListener.onItemClicked(mListItems.get(pos).getCharStory().storyId, pos) : false;
    }

    public boolean onStoryLongClicked(final int pos) {
        return pos < mListItems.size() && mSelectionListener.onLongClick(mListItems.get(pos).getCharStory().storyId, pos);
    }

    /**
     * Selects the story without notifying listeners and shows the overlay directly on this holder
     * instead of rebinding it. It always returns true, so the long press is consumed.
     */
    public boolean onStoryLongSelected(StoryListViewHolder viewHolder, int pos){
        if (pos < mListItems.size()) {
            int storyId = mListItems.get(pos).getCharStory().storyId;
            if (!isSelected(storyId)) {
                viewHolder.overlyView.setVisibility(View.VISIBLE);
                selectSilent(storyId, pos);
            }
        }

        return true;
    }

    /**
     * Removes every selected story from the displayed list only. itemPos tracks the current
     * adapter index as items are removed: with A, B, C where A and C are selected, A is removed at
     * 0, B stays at 0, and C is removed at 1. mTotalStories and mMyStories are unchanged, so
     * isChanged reports true afterwards.
     */
    public void removeSelection() {
        if (mListItems.size() > 0) {
            // Get iterator so we can remove items on the fly
            Iterator<StoryCardItem> it = mListItems.iterator();
            int itemPos = 0;
            while (it.hasNext()) {
                StoryCardItem storyCardItem = it.next();

                if (isSelected(storyCardItem.getCharStory().storyId)) {

                    // Unselect and remove item from master list
                    removeSilent(storyCardItem.getCharStory().storyId);

                    // Remove item from adapter list.
                    it.remove();

                    // Notify dataset changed and update position
                    notifyItemRemoved(itemPos);
                    itemPos--;
                }
                itemPos++;
            }
        }
    }

    /**
     * Used when generating StoryList
     *
     * @return List of current story ids in list
     */
    public List<String> getCurrentStories() {
        // Story ids as strings, in display order.
        final List<String> storyList = new ArrayList<>(4);
        if (mListItems.size() > 0) {
            for (final StoryCardItem storyCardItem : mListItems) {
                storyList.add("" + storyCardItem.getCharStory().storyId);
            }
        }
        return storyList;
    }

    /**
     * Used to update selections
     *
     * @return Set of selected story ids in list
     */
    public Set<String> getSelectedStories() {
        // Only displayed stories are checked, so selected ids that are not displayed are left out.
        final Set<String> storyList = new HashSet<>(4);
        if (mListItems.size() > 0) {
            for (final StoryCardItem storyCardItem : mListItems) {
                if (isSelected(storyCardItem.getCharStory().storyId)) {
                    storyList.add("" + storyCardItem.getCharStory().storyId);
                }
            }
        }
        return storyList;
    }


    /**
     * Clears only the displayed list; mTotalStories and mMyStories are kept.
     */
    public void deinit() {
        mListItems.clear();
        notifyDataSetChanged();
    }

    /**
     * The selection state of the removed story is not changed.
     */
    public void removeItem(int position) {
        mListItems.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public void onItemDismiss(int position) {
    }

    /**
     * Moves one item by adjacent swaps, so the items in between each shift by one place. Before
     * each swap, the dragged item's selected position is updated to its next index. Moving from 1
     * to 3 swaps (1,2) and then (2,3), leaving the dragged item at 3.
     */
    @Override 
    public void onItemMove(int fromPosition, int toPosition) {
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                changeSelectedPos(mListItems.get(i).getCharStory().storyId, (i + 1));
                Collections.swap(mListItems, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                changeSelectedPos(mListItems.get(i).getCharStory().storyId, (i - 1));
                Collections.swap(mListItems, i, i - 1);
            }
        }

        notifyItemMoved(fromPosition, toPosition);
        // Records that a move happened since the drag started; onItemDragEnd checks this flag.
        mIsItemsDragged = true;
    }

    @Override 
    public void onItemDragStart(int position) {
        // Marks the dragged story through the inherited setLastSelected and resets the moved flag.
        setLastSelected(mListItems.get(position).getCharStory().storyId);
        mIsItemsDragged = false;
    }

    @Override 
    public void onItemDragEnd() {
        // clearAllExceptLast runs only if the drag actually moved an item.
        if (mIsItemsDragged) {
            clearAllExceptLast();
        }
    }

    /**
     * Compares mListItems with the mMyStories snapshot by object identity, position by position. A
     * different length or any reordered item returns true.
     */
    public boolean isChanged() {
        if (mListItems.size() != mMyStories.size()) {
            return true;
        } else {
            for (int i = 0; i < mMyStories.size(); i++) {
                if (mMyStories.get(i) != mListItems.get(i)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Footer holder built with the one-argument constructor: its views, listener and adapter stay
     * null, and clicks are ignored.
     */
    private static class StoryListFooterViewHolder extends StoryListViewHolder {

        // Constructor
        public StoryListFooterViewHolder(View view) {
            super(view);
        }

    }

    /**
     * Holds one card's views and an UnlockTimer. It forwards clicks to the adapter and receives
     * the timer's ticks.
     */
    public static class StoryListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, UnlockTimer.TickListener {
        private LoadingImageView mStoryImgView;
        private ImageView mStoryPremiumBadge;
        private TextView mLockTimerView;
        private View overlyView;
        /**
         * One timer per holder; setLayoutView cancels it each time the holder is rebound.
         */
        private UnlockTimer mUnlockTimer;
        private ViewItemClickListener clickListener;
        private StoryListAdapter adapter;

        public StoryListViewHolder(View itemView) {
            super(itemView);

        }

        public StoryListViewHolder(View itemView, ViewItemClickListener listener, StoryListAdapter adapter) {
            super(itemView);
            // handle view logic
            mStoryImgView = (LoadingImageView) itemView.findViewById(R.id.story_character);
            mStoryPremiumBadge = (ImageView) itemView.findViewById(R.id.story_premium_badge);
            overlyView = itemView.findViewById(R.id.story_delete_overly);
            clickListener = listener;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            this.adapter = adapter;
            mLockTimerView = (TextView)itemView.findViewById(R.id.lock_timer);
            mUnlockTimer = new UnlockTimer();
        }

        @Override public boolean onLongClick(View view) {
            // Returns false when there is no click listener, so footer long presses are not
            // consumed.
            if (clickListener == null) return false;
            int selectedPos = getAdapterPosition();
            // A long press goes through onStoryLongSelected, which selects the card and shows its
            // overlay.
            return adapter.onStoryLongSelected(this, selectedPos);
        }

        @Override public void onClick(View view) {
            if (clickListener == null) return;
            int selectedPos = getAdapterPosition();
            if(adapter != null){
                // When the selection listener does not handle the click, the story picker listener
                // receives it as an open request.
                boolean selectionModeActive = adapter.onStoryClicked(selectedPos);
                if(!selectionModeActive){
                    adapter.onStorySelected(selectedPos);
                }
            }
        }

        /**
         * Callers pass the story id as the first argument and the adapter position as the second.
         */
        public interface ViewItemClickListener {
            boolean onItemClicked(int position, int adapterPosition);

            boolean onLongClick(int position, int adapterPosition);
        }

        public void setAdapter(final StoryListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onTick(String timeRemaining) {
            mLockTimerView.setText(timeRemaining);
        }

        /**
         * Switches the card to the locked state, the same state setLayoutView shows for an
         * available task that is not finished.
         */
        @Override
        public void onFinished() {
            mLockTimerView.setText("");
            mStoryPremiumBadge.setVisibility(View.VISIBLE);
            mLockTimerView.setVisibility(View.GONE);
            mStoryPremiumBadge.setBackgroundResource(R.drawable.create_icon_locked);
        }
    }


}
