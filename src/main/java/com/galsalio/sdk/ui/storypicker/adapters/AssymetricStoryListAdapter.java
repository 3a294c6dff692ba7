/*
 * Adapter for the story picker grid. It keeps every loaded story in mTotalStories and shows a
 * filtered copy in mListItems. addCollection fills both lists and must run before any bind or
 * filter, because it also loads the content model that those steps read bundles and base URLs
 * from. filter rebuilds the visible list from the full set, and the visible list always ends with
 * a footer and may contain a shop tile at a position read from preferences. Item types are 1 for a
 * normal card, 2 for featured, 3 for the footer and 4 for the URL tile. Separate loading, failed
 * and empty views are switched so that at most one is visible.
 */
package com.galsalio.sdk.ui.storypicker.adapters;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.cache.extra.ImageConstants;
import com.galsalio.sdk.cache.extra.LoadingImageView;
import com.galsalio.sdk.config.GalsalioConstants;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.TasksDatabaseHelper;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.models.ContentJSONModel;
import com.galsalio.sdk.models.GalsalioUser;
import com.galsalio.sdk.tracker.localytics.LocalyticsEvent;
import com.galsalio.sdk.ui.ads.UnlockTimer;
import com.galsalio.sdk.ui.storypicker.fragments.StoryPickerFragment;
import com.galsalio.sdk.ui.storypicker.views.StoryCardItem;
import com.galsalio.sdk.utils.Utils;
import com.galsalio.sdk.utils.felipecsl.asymmetricgridview.AGVRecyclerViewAdapter;
import com.galsalio.sdk.utils.felipecsl.asymmetricgridview.AsymmetricItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AssymetricStoryListAdapter extends AGVRecyclerViewAdapter<AssymetricStoryListAdapter.StoryListViewHolder> {
    private String TAG = DefaultLogger.makeLogTag(AssymetricStoryListAdapter.class);

    /**
     * Every loaded story, unfiltered; filter always starts from this list.
     */
    protected List<StoryCardItem> mTotalStories;
    /**
     * What the grid actually shows: the filtered stories, an optional shop tile and a trailing
     * footer.
     */
    protected List<StoryCardItem> mListItems;

    private boolean mLoadFailed;
    private boolean mIsLoading;
    private Activity mContext;
    private View mEmptyView;
    private View mLoadingView;
    private View mLoadingFailedView;
    /**
     * Holds the subType of the last filter applied; disableFeaturedIfNecessary reads it to turn
     * off featured cards under the MINE filter.
     */
    private int mLastFilterUsed = 1; //All is set as default

    private StoryPickerFragment.StoryActionListener mStoryPickerListener;
    private ContentJSONModel mShopModel;
    private FilterItem mCurrentFilterItem;

    /**
     * Sorts by lastAccessTime in ascending order, so smaller values come first.
     */
    private Comparator<StoryCardItem> mRecentComparator = new Comparator<StoryCardItem>() {
        @Override
        public int compare(StoryCardItem model1, StoryCardItem model2) {
            return Long.valueOf(model1.getCharStory().lastAccessTime).compareTo(Long.valueOf(model2.getCharStory().lastAccessTime));
        }
    };

    private View.OnClickListener mStoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the adapter position set during binding, used to index into mListItems.
            int selectedPos = (Integer) v.getTag();
            if (mStoryPickerListener != null)
                mStoryPickerListener.onStoryItemSelected(mListItems.get(selectedPos).getCharStory(), selectedPos);
        }
    };

    public AssymetricStoryListAdapter(Activity storyPickerActivity) {
        mContext = storyPickerActivity;
        mListItems = new ArrayList<>(8);
        mTotalStories = new ArrayList<>(8);

    }

    /**
     * Replaces both lists, then adds the footer before the shop tile so that the footer stays
     * last. For example, 5 stories plus the footer give 6 items; with a saved position of 3 the
     * tile goes in at index 3 and the footer moves to index 6. A position of 6 or more adds no
     * tile.
     */
    public void addCollection(ArrayList<CharStory> searchCollection) {
        mShopModel = GalsalioContext.getInstance().getContentModel();
        mTotalStories.clear();
        mListItems.clear();
        for (CharStory story : searchCollection) {
            StoryCardItem c = new StoryCardItem(story, story.isFeatured(), mContext);
            mTotalStories.add(c);
            mListItems.add(c);
        }
        mListItems.add(new StoryCardItem(mContext));
        SharedPreferences pref = GalsalioContext.config().getSharedPrefs(mContext);
        int shopTilePos = pref.getInt("LUNA_SHOP_POS", GalsalioConstants.LUNA_SHOP_POS);
        if (shopTilePos < mListItems.size()) {
            mListItems.add(shopTilePos, new StoryCardItem(mContext, pref.getString("LUNA_SHOP_URL", "http://shop.example/shop/?shop=luna")));
        }
        onLoadFinished();
    }

    @Override
    public AsymmetricItem getItem(int position) {
        return position < mListItems.size() ? mListItems.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return mListItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        AsymmetricItem item = getItem(position);
        // Positions past the end fall back to NORMAL_STORY.
        return item != null ? ((StoryCardItem) item).type : StoryCardItem.NORMAL_STORY;
    }

    @Override
    public StoryListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DefaultLogger.d(TAG, "onCreateView");

        View itemView;
        StoryListViewHolder holder;
        // 3: footer, 1: regular card, otherwise featured card
        if (viewType == 3) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_story_picker_footer_item, parent, false);
            holder = new StoryListViewHolder(itemView);
        } else {
            // Any type other than 1 or 3, which includes the URL tile (4), inflates the featured
            // card layout.
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(
                            (viewType == 1 ?
                                    R.layout.view_story_picker_card_item : R.layout.view_story_picker_featured_card_item),
                            parent,
                            false);
            holder = new StoryListViewHolder(itemView);
        }
        return holder;
    }


    @Override
    public void onBindViewHolder(final StoryListViewHolder holder, int position) {
        final boolean isFeatured;
        DefaultLogger.d(TAG, "onBindView");
        if (position < mListItems.size()) {
            // Footer items (type 3) need no binding; everything else except the URL tile is
            // treated as a story card.
            final StoryCardItem storyItem = mListItems.get(position);
            // 4: url tile, 3: footer, 2: featured card
            if (storyItem.type == 4) {
                setUpUrlTile(holder, storyItem);
            } else if (storyItem.type == 3) {
                // do nothing
            } else {
                holder.mStoryImgView.showProgressBar(false);
                // The placeholder color shows until the image loads, and the load callback then
                // replaces it with the ripple background.
                holder.mStoryImgView.setBackgroundColor(getLoadingColor(storyItem.getCharStory().isPremium()));
                // Stores the position that mStoryClickListener reads back when the card is tapped.
                holder.mStoryImgView.setTag(position);
                isFeatured = storyItem.type == 2;
                setLayoutView(holder, storyItem, isFeatured);
                holder.mStoryImgView.setOnClickListener(mStoryClickListener);
                holder.overlyView.setVisibility(View.INVISIBLE);
            }
        }
    }


    private void setUpUrlTile(final StoryListViewHolder holder, StoryCardItem storyItem) {
        // With no image URL stored, the tile keeps only its premium placeholder color and gets no
        // click handler.
        String shopTileImgUrl = GalsalioContext.config().getSharedPrefs(mContext).getString("LUNA_SHOP_TILE_IMAGE_URL_TAG", "");
        holder.mStoryImgView.clearImage();
        holder.mStoryImgView.setBackgroundColor(getLoadingColor(true));
        if (!TextUtils.isEmpty(shopTileImgUrl)) {
            holder.mStoryImgView.setImageUri(mShopModel.baseUrl + shopTileImgUrl, new ImageConstants.IImgLoadCallback() {
                @Override
                public void onImageLoaded() {
                    holder.mStoryImgView.setBackgroundResource(R.drawable.neutral_dark_ripple);
                }

                @Override
                public void onImageLoadError() {
                }
            });

            holder.mStoryImgView.setOnClickListener(goToUrl(storyItem.getExternalLink()));
        }
    }

    /**
     * Records the click with the tracker and opens the URL in whatever app handles ACTION_VIEW.
     * Any result goes back to the hosting activity.
     */
    private View.OnClickListener goToUrl(final String url) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GalsalioContext.getInstance().getTracker().trackLocalytics(LocalyticsEvent.CLICKOUT_STORYTILE(url));
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                mContext.startActivityForResult(i, 123);
            }
        };
    }

    public void setCurrentFilterItem(FilterItem currentFilterItem) {
        mCurrentFilterItem = currentFilterItem;
    }

    /**
     * Badge states: task available and unfinished shows the lock icon; finished shows the
     * countdown; otherwise the premium flag for bundles not owned that are paid or premium.
     */
    private void setLayoutView(final StoryListViewHolder holder, StoryCardItem storyItem,
                               boolean featured) {

        ImageConstants.IImgLoadCallback listener = new ImageConstants.IImgLoadCallback() {
            @Override
            public void onImageLoaded() {
                holder.mStoryImgView.setBackgroundResource(R.drawable.neutral_dark_ripple);
            }

            @Override
            public void onImageLoadError() {

            }
        };

        holder.mStoryImgView.clearImage();

        // The bundle comes from the content model loaded in addCollection, so binding before that
        // call has nothing to read from.
        CharBundle bundle = mShopModel.getBundle(storyItem.getCharStory().getBundleId());
        CharStory charStory = storyItem.getCharStory();
        // isLocked is true when a task is available for this story; then only the task-finished
        // check decides between the lock icon and the countdown.
        boolean isLocked = TasksDatabaseHelper.isTaskAvailable(bundle, charStory);
        if (isLocked) {
            boolean taskFinished = TasksDatabaseHelper.isTaskFinished(mContext, charStory);
            if (!taskFinished) {
                holder.mStoryPremiumBadge.setVisibility(View.VISIBLE);
                holder.mLockTimerView.setVisibility(View.GONE);
                holder.mStoryPremiumBadge.setBackgroundResource(R.drawable.create_icon_locked);

            } else {
                holder.mStoryPremiumBadge.setBackgroundResource(R.drawable.create_icon_timer);
                holder.mStoryPremiumBadge.setVisibility(View.GONE);
                holder.mLockTimerView.setVisibility(View.VISIBLE);
                // The holder gets the timer's ticks and switches back to the lock icon when the
                // countdown ends.
                holder.mUnlockTimer.setListener(holder);
                holder.mUnlockTimer.start(mContext, charStory);
            }

        } else {
            holder.mLockTimerView.setVisibility(View.GONE);
            if ((!bundle.isFree() || bundle.isPremium()) && !bundle.isOwned()) {
                holder.mStoryPremiumBadge.setBackgroundResource(R.drawable.z_ani_ic_premflag_enabled);
                holder.mStoryPremiumBadge.setVisibility(View.VISIBLE);
            }else{
                holder.mStoryPremiumBadge.setVisibility(View.GONE);
            }
        }
        // Featured cards load the full story image at the device-specific URL; regular cards load
        // the thumbnail under the model's base URL.
        if (featured) {
            holder.mStoryImgView.setImageUri(Utils.getDeviceSpecificURL(mContext, storyItem.getCharStory().storyImage),
                    listener);
        } else {
            holder.mStoryImgView.setImageUri(mShopModel.baseUrl
                    + storyItem.getCharStory().storyThumbnail, listener);
        }
        holder.setAdapter(this);
        holder.mStoryImgView.setOnClickListener(mStoryClickListener);
    }

    /**
     * Stops the countdown so that a recycled holder does not keep writing one story's timer into
     * another story's card.
     */
    @Override
    public void onViewRecycled(StoryListViewHolder holder) {
        holder.mUnlockTimer.cancel();
        holder.mStoryImgView.clearImage();
    }

    /**
     * ViewHolder Pattern for recycling views
     **/
    public static class StoryListViewHolder extends RecyclerView.ViewHolder implements UnlockTimer.TickListener {
        private LoadingImageView mStoryImgView;
        private ImageView mStoryPremiumBadge;
        private View overlyView;
        AssymetricStoryListAdapter adapter;
        private TextView mLockTimerView;
        private UnlockTimer mUnlockTimer;

        public StoryListViewHolder(View itemView) {
            super(itemView);
            mStoryImgView = (LoadingImageView) itemView.findViewById(
                    R.id.story_character);
            mStoryPremiumBadge = (ImageView) itemView.findViewById(R.id.story_premium_badge);
            overlyView = itemView.findViewById(R.id.story_delete_overly);
            mLockTimerView = (TextView) itemView.findViewById(R.id.lock_timer);
            mUnlockTimer = new UnlockTimer();
        }

        public void setAdapter(AssymetricStoryListAdapter assymetricStoryListAdapter) {
            adapter = assymetricStoryListAdapter;
        }

        @Override
        public void onTick(String timeRemaining) {
            mLockTimerView.setText(timeRemaining);
        }

        /**
         * Clears the countdown and shows the lock badge again.
         */
        @Override
        public void onFinished() {
            mLockTimerView.setText("");
            mStoryPremiumBadge.setVisibility(View.VISIBLE);
            mLockTimerView.setVisibility(View.GONE);
            mStoryPremiumBadge.setBackgroundResource(R.drawable.create_icon_locked);
        }
    }


    public void setListener(StoryPickerFragment.StoryActionListener storyPickerListener) {
        mStoryPickerListener = storyPickerListener;
    }


    @SuppressWarnings("deprecation")
    public int getLoadingColor(boolean isPremium) {
        Resources resources = mContext.getResources();
        int color;
        if (isPremium) {
            color = resources.getColor(R.color.accent_mixed_red);
        } else {
            int position = new Random().nextInt(4);
            switch (position) {
                case 1:
                    color = resources.getColor(R.color.accent_secondary_dark);
                    break;
                case 2:
                    color = resources.getColor(R.color.accent_secondary);

                    break;
                case 3:
                    color = resources.getColor(R.color.accent_brand_red);
                    break;
                case 0:
                default:
                    color = resources.getColor(R.color.accent_secondary);
                    break;
            }
        }

        return color;
    }

    /**
     * Does nothing when filterItem is null. Otherwise it builds a new list from mTotalStories,
     * resets the card types, appends the footer, swaps the list into mListItems, inserts the shop
     * tile and refreshes the grid.
     */
    public void filter(FilterItem filterItem) {

        List<StoryCardItem> filteredModelList = new ArrayList<>();
        GalsalioUser user = GalsalioContext.getInstance().getCurrentUser();
        if (filterItem != null) {

            mLastFilterUsed = filterItem.subType;

            // A dynamic filter matches stories whose groups contain the filter's id; the break
            // adds each story at most once, even if the id appears in its groups twice.
            if (filterItem.type == FilterConstants.DYNAMIC_FILTER) {
                int filterId = filterItem.id;

                for (StoryCardItem model : mTotalStories) {
                    List<Integer> sGroups = model.getCharStory().groups;
                    if (sGroups != null && sGroups.size() > 0) {
                        for (Integer sGroupId : sGroups) {
                            if (sGroupId == filterId) {
                                filteredModelList.add(model);
                                break;
                            }
                        }
                    }
                }
            } else {

                switch (filterItem.subType) {
                    case FilterConstants.STATIC_FILTER_TYPE_ALL:

                        filteredModelList.addAll(mTotalStories);
                        break;

                    // Keeps only stories that have been accessed (lastAccessTime > 0), sorted by
                    // mRecentComparator.
                    case FilterConstants.STATIC_FILTER_TYPE_RECENT:

                        mListItems.clear();

                        for (StoryCardItem model : mTotalStories) {
                            if (model.getCharStory().lastAccessTime > 0) {
                                filteredModelList.add(model);
                            }
                        }

                        Collections.sort(filteredModelList, mRecentComparator);

                        break;
                    // A story counts as premium if its bundle is not free or if the story itself
                    // is flagged premium.
                    case FilterConstants.STATIC_FILTER_TYPE_PREMIUM:

                        for (StoryCardItem model : mTotalStories) {
                            CharBundle bundle = mShopModel.getBundle(model.getCharStory().getBundleId());
                            if (!bundle.isFree() || model.getCharStory().isPremium()) {
                                filteredModelList.add(model);
                            }
                        }
                        break;
                    // Requires a logged-in user. A story is kept only if its id is in the user's
                    // ordered stories and its bundle id is among the owned bundles, both compared
                    // as strings.
                    case FilterConstants.STATIC_FILTER_TYPE_MINE:

                        mListItems.clear();
                        if (user != null && user.getParseUser() != null && user.isLoggedIn()) {
                            Map<String, Object> parseOwnedBundles = user.getOwnedBundles();
                            List<String> parseOrderedStories = user.getOrderedStories();
                            for (StoryCardItem storyItem : mTotalStories) {
                                String storyId = String.valueOf(storyItem.getCharStory().storyId);
                                String parentBundleId = String.valueOf(storyItem.getCharStory().getBundleId());
                                if (parseOrderedStories.contains(storyId) &&
                                        parseOwnedBundles.containsKey(parentBundleId)) {
                                    // The order index is written into lastAccessTime so that
                                    // mRecentComparator sorts by it. For example, with ordered
                                    // stories ["7","3"], story 7 gets 0 and story 3 gets 1, so 7
                                    // comes first. The value stays on the CharStory object
                                    // afterwards.
                                    int index = parseOrderedStories.indexOf(storyId);
                                    filteredModelList.add(storyItem);
                                    //Set the lastAccess time with the index value for each story.
                                    storyItem.getCharStory().lastAccessTime = index;
                                }
                            }
                            Collections.sort(filteredModelList, mRecentComparator);
                        }
                        break;
                    default:
                        break;
                }

            }

            // Types are reset on every filter because the same item objects are shared across
            // filters and may have been changed by an earlier one.
            disableFeaturedIfNecessary(filteredModelList);

            //Prepare footer add last position
            filteredModelList.add(new StoryCardItem(mContext));

            mListItems.clear();
            mListItems.addAll(filteredModelList);

            setupShopTile();

            notifyDataSetChanged();

            onLoadFinished();

        }
    }

    private void setupShopTile() {
        SharedPreferences pref = GalsalioContext.config().getSharedPrefs(mContext);
        int shopTilePos = pref.getInt("LUNA_SHOP_POS", GalsalioConstants.LUNA_SHOP_POS);
        String shopUrl = pref.getString("LUNA_SHOP_URL", "http://shop.example/shop/?shop=luna");
        if (shopTilePos < mListItems.size()) {
            mListItems.add(shopTilePos, new StoryCardItem(mContext, shopUrl));
        }
    }

    /**
     * Featured stories become type 2 except under the MINE filter; all others become type 1.
     */
    private void disableFeaturedIfNecessary(List<StoryCardItem> filteredList) {
        for (StoryCardItem storyCardItem : filteredList) {
            if (storyCardItem.getCharStory().isFeatured() && mLastFilterUsed != FilterConstants.STATIC_FILTER_TYPE_MINE) {
                storyCardItem.type = 2;
                continue;
            }
            storyCardItem.type = 1;
        }
    }

    /**
     * Priority is the failed view, then the loading view (also shown on failure if there is no
     * failed view), then the empty view. Each of the three views is set so that only the chosen
     * one is visible.
     */
    protected void updateEmptyView() {
        boolean isEmpty = isEmptyList();

        View viewToShow = null;
        if (mLoadingFailedView != null && mLoadFailed) {
            viewToShow = mLoadingFailedView;
        } else if (mLoadingView != null && (mIsLoading || mLoadFailed)) {
            viewToShow = mLoadingView;
        } else if (isEmpty) {
            viewToShow = mEmptyView;
        }

        showIfMatches(mLoadingView, viewToShow);
        showIfMatches(mLoadingFailedView, viewToShow);
        showIfMatches(mEmptyView, viewToShow);
    }

    private void showIfMatches(View v, View toShow) {
        if (v != null) {
            if (v == toShow) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides the previous empty view before replacing it, so that it cannot be left visible.
     */
    public void setEmptyView(View emptyView) {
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
     * Starting a load clears any earlier failure, so the failed view does not stay up during a
     * retry.
     */
    public void setLoading(boolean loading) {
        mIsLoading = loading;
        if (loading) {
            mLoadFailed = false;
        }

        updateEmptyView();
    }

    public void setLoadingFailed() {
        mLoadFailed = true;
        updateEmptyView();
    }

    /**
     * After addCollection or filter the list holds at least the footer, so it only counts as empty
     * after deinit clears it or before any data is loaded.
     */
    public boolean isEmptyList() {
        return mListItems.size() == 0;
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

    public void onLoadFailed() {
        setLoading(false);
        updateEmptyView();
    }


    public void deinit() {
        mListItems.clear();
        notifyDataSetChanged();
    }

}
