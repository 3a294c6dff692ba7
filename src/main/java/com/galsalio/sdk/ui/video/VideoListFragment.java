/*
 * Shows two video lists in a ViewPager with a matching horizontal tab strip: a server category
 * list placed first and the user's own saved videos placed second. onCreateView builds both
 * VideoCategoryData entries into one list, which the tab adapter and the page adapter both use,
 * and picks the first page from a pending video focus or from saved state. onResume fills the
 * server list from a result cached on the SDK context, or else from the REST API.
 * onServiceConnected starts a CursorLoader whose rows feed the user list. Tab taps and page swipes
 * both end in selectCategoryPage, which moves the pager, sends tracking events and sets the search
 * icon on the host VideoListActivity.
 */
package com.galsalio.sdk.ui.video;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.faizmalkani.floatingactionbutton.FloatingActionButton;
import com.galsalio.sdk.R;
import com.galsalio.sdk.content.VideoRestAPI;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.VideoDatabaseHelper;
import com.galsalio.sdk.db.GalsalioTable;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.models.job.AssetType;
import com.galsalio.sdk.models.video.VideoCategoriesQueryResult;
import com.galsalio.sdk.models.video.VideoCategory;
import com.galsalio.sdk.models.video.VideoListItem;
import com.galsalio.sdk.share.ShareApp;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.tracker.EventInfo;
import com.galsalio.sdk.tracker.TrackingInfo;
import com.galsalio.sdk.ui.recycler.ListItemClickListener;
import com.galsalio.sdk.ui.video.adapters.BaseVideoListAdapter;
import com.galsalio.sdk.ui.video.adapters.CursorVideoListAdapter;
import com.galsalio.sdk.ui.video.adapters.ServerVideoListAdapter;
import com.galsalio.sdk.ui.video.adapters.VideoCategoryData;
import com.galsalio.sdk.ui.video.adapters.VideoCategoryPageAdapter;
import com.galsalio.sdk.ui.video.adapters.VideoCategoryTabAdapter;
import com.galsalio.sdk.ui.video.controllers.VideoListItemInterface;
import com.galsalio.sdk.ui.widgets.HorizontalListView;
import com.galsalio.sdk.utils.IntentsHelper;
import com.galsalio.sdk.video.VideoTagLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// This fragment is used to show both private and product video
// lists seperated by a tab-like UI component

public class VideoListFragment extends AbstractVideoListFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, ViewPager.OnPageChangeListener,
        VideoRestAPI.OnVideoCategoriesListener, ListItemClickListener<VideoListItem>, VideoCategoryTabAdapter.VideoCategoryListener {

    private static final String TAG = "Galsalio.Video.List";
    /**
     * Loader id used by reloadFromArguments, onCreateLoader and onLoadFinished to recognise the
     * user video query.
     */
    private static final int VIDEO_QUERY_TOKEN = 0x1;
    private static final boolean CACHE_REST_VIDEOS = true;

    public static final String EXTRA_SHARE_VIDEO_NOW = "EXTRA_SHARE_VIDEO_NOW";
    public static final String EXTRA_GO_TO_PRIVATE_LIST = "EXTRA_GO_TO_PRIVATE_LIST";
    public static final String EXTRA_SCROLL_TO_VIDEO_ID = "EXTRA_SCROLL_TO_VIDEO_ID";

    /**
     * Bundle keys. The first and last are written in onSaveInstanceState and read back in
     * onCreateView; the selected id is read in onCreate.
     */
    private static final String STATE_SHOW_USER_CAT="isUserCategory";
    private static final String STATE_SELECTED_ID="selectedId";
    private static final String STATE_SCROLL_POS="scrollPos";

    private HorizontalListView categoryTabView;
    private ViewPager listPager;

    private VideoCategoryTabAdapter categoryTabAdapter;
    private VideoCategoryPageAdapter pageAdapter;

    /**
     * After onCreateView this holds the server category at index 0 and the user category at index
     * 1, so a pager position indexes straight into it. It starts as an empty list, so the lookup
     * helpers return null before the views exist.
     */
    private List<VideoCategoryData> categories=new ArrayList<>();
    FloatingActionButton mFab;
    /**
     * Starts as the no-op instance and is reset to it in onDetach, so a FAB click after detach
     * never reaches an old activity.
     */
    private Callbacks mCallbacks = sDummyCallbacks;
    private VideoRestAPI restApi;
    private VideoTagLoader tagLoader;
    /**
     * True only while selectCategoryPage calls setCurrentItem, so the onPageSelected it triggers
     * does not call onCategorySelected and re-enter selectCategoryPage, which would send the
     * tracking events twice.
     */
    private boolean selectingPage;

    /**
     * The same adapter object that getServerCategory().getAdapter() returns once onCreateView has
     * run.
     */
    ServerVideoListAdapter serverAdapter;

    /**
     * The host activity must implement this; onAttach throws ClassCastException if it does not.
     */
    public interface Callbacks {
        public void onFabClick();
    }
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onFabClick(){
        }
        public void listenForShareResponse(String sharedVideoId){

        }
    };

    @Override
    public void onItemClicked(VideoListItem holder) {
    }

    public static VideoListFragment newInstance() {
        VideoListFragment frag = new VideoListFragment();
        return frag;
    }

    /**
     * Stores the URI under the "_uri" key, which onLoadFinished checks and reloadFromArguments
     * turns into the loader's data URI through IntentsHelper.
     */
    public static VideoListFragment newInstance(Uri videoUri) {
        VideoListFragment frag = new VideoListFragment();
        Bundle args = new Bundle();
        args.putParcelable("_uri", videoUri);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Watches the video content URI with descendants enabled, so changes to single video rows also
     * reach mObserver until onDetach unregisters it. Also creates the tag loader that
     * setVideoCategories uses.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(!(activity instanceof Callbacks)) {
            throw new ClassCastException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks)activity;
        activity.getContentResolver().registerContentObserver(GalsalioTable.Video.getContentUri(activity), true, mObserver);
        tagLoader = new VideoTagLoader(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = sDummyCallbacks;
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
    }

    /**
     * If the views were never built, getCurrentCategory returns null and the call on it throws;
     * the catch then leaves the defaults, so false and 0 are saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        boolean isUserCategory=false;
        int scrollPos=0;
        try {
            VideoCategoryData cat = getCurrentCategory();
            isUserCategory=cat.isUserCategory();
            scrollPos = cat.getScrollPos();
            Log.d(TAG, "onSaveInstaceState got scrollPos=" + scrollPos+" isUsercat="+isUserCategory);
        }
        catch(IndexOutOfBoundsException|NullPointerException ex){
            // ...not yet initalized...
        }
        outState.putBoolean(STATE_SHOW_USER_CAT, isUserCategory);
        outState.putInt(STATE_SCROLL_POS, scrollPos);
    }

    /**
     * The focus id is restored with userVideos false. At this point categoryTabAdapter is still
     * null, so updateInitialVideoFocus only records the focus, and the actual focusing waits for
     * later calls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");

        if(savedInstanceState!=null) {
            String videoId=savedInstanceState.getString(STATE_SELECTED_ID);
            setFocusedVideoId(videoId, false);
        }

        // Create REST API helper
        if ( !GalsalioContext.isInitialized() ) {
            Log.e(TAG, "GalsalioContext not initialized!!");
        } else {
            // restApi stays null when GalsalioContext is not initialized. loadVideoCategories runs
            // only from onResume, and only when the context is initialized.
            restApi = new VideoRestAPI(GalsalioContext.config().generateNetworkConfig());
        }
    }

    /**
     * When the SDK context is not initialized, the inflated layout is returned with nothing wired
     * and categories stays empty.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");

        View rootView = inflater.inflate(
                R.layout.fragment_video_list, container, false);

        if ( !GalsalioContext.isInitialized() ) {
            Log.e(TAG, "GalsalioContext not initialized!!");

        } else {
            // Components
            categoryTabView = (HorizontalListView) rootView.findViewById(R.id.category_list);
            listPager = (ViewPager) rootView.findViewById(R.id.videolist_pager);
            mFab = (FloatingActionButton)rootView.findViewById(R.id.fabbutton);
            mFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the tab adapter's selected category, which is null until a category
                    // has been selected.
                    onFabClick(getCurrentCategory());
                }
            });


            GalsalioContext.getInstance().getConfiguration();

            boolean isUserCategory=false;
            int scrollPos=0;

            // A pending focus on user videos wins over saved state. In that case the saved scroll
            // position is ignored and 0 is applied.
            if (videoFocusManager.hasInitialFocus() && videoFocusManager.shouldGoToUserVideos()) {
                isUserCategory=true;
                Log.d(TAG, "vfoc init on private vids");
            }
            else if(savedInstanceState!=null){
                isUserCategory = savedInstanceState.getBoolean(STATE_SHOW_USER_CAT);
                scrollPos=savedInstanceState.getInt(STATE_SCROLL_POS, 0);
            }
            Log.d(TAG, "vfoc show user vids - "+isUserCategory+"  hasSavedState="+(savedInstanceState!=null)+
                    " scrollpos="+scrollPos);


            // Create category tabs
            categories=new ArrayList<VideoCategoryData>();

          // Create my videos list
            {

                // The user list is backed by a cursor that onLoadFinished supplies later; until
                // then it has no rows.
                CursorVideoListAdapter adapter = new CursorVideoListAdapter(
                        this, getActivity());

                adapter.setOnItemClickListener(this);


                String categoryTitle = getString(R.string.z2_videolist_category_uservids);

                categories.add(new VideoCategoryData(adapter, categoryTitle));
            }
           serverAdapter = new ServerVideoListAdapter(getActivity(), this);
            serverAdapter.setOnItemClickListener(this);
            // Stays in the loading state until onVideoCategories sets it to loaded or failed.
            serverAdapter.setLoading(true);

            VideoCategoryData serverCat = new VideoCategoryData(serverAdapter);
            // Shows loading text on the tab until setVideoCategories clears this custom title.
            serverCat.setCustomTitle(getResources().getString(R.string.galsalio_loadprogress_title));
            // Inserting at index 0 places the server list on the first page and the user list on
            // the second.
            categories.add(0, serverCat);


            categoryTabAdapter = new VideoCategoryTabAdapter(getActivity());
            categoryTabAdapter.setListener(this);
            categoryTabAdapter.setCategories(categories);
            categoryTabView.init(categoryTabAdapter);

            // Create paged list adapter
            pageAdapter = new VideoCategoryPageAdapter(getActivity());
            pageAdapter.setScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Every list scroll is reported to the focus manager before the default
                    // handling.
                    videoFocusManager.onScroll();
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
            pageAdapter.setCategories(categories);
            listPager.setAdapter(pageAdapter);
            listPager.setOnPageChangeListener(this);

            VideoCategoryData selectCat;
            // With smoothScroll false the pager jumps straight to the page. The scroll position is
            // then stored on the chosen category; for the server category, setVideoCategories
            // applies it through restoreScrollPos once data arrives.
            if(isUserCategory) {
                showUserVideos(false);
                selectCat = getUserCategory();
            }
            else {
                showServerVideos(false);
                selectCat = getServerCategory();
            }
            selectCat.setScrollPos(scrollPos);
        }

        return rootView;
    }

    @Override
    public void onServiceConnected() {
        // Load cursor
        Bundle arguments = getArguments();
        reloadFromArguments(arguments);
    }

    @Override
    public void onPause() {
        super.onPause();

        if(GalsalioContext.isInitialized()) {
            for(VideoCategoryData category : categories) {
                category.getScrollPos();
            }
        }
    }

    @Override
    public void onResume() {
        // Runs on every resume, so once a non-empty category result is cached, later resumes
        // rebuild from that cache and do not call the REST API.
        super.onResume();

        if(GalsalioContext.isInitialized()) {
            // Load full list
            loadVideoCategories();
            updateAdaptableSharingMode();
        }
    }

    /**
     * Static, so it is shared by every instance. It is rewritten on each resume from whether the
     * referral tracker reports a share flow for the ShareApp constant checked below.
     */
    public static boolean insideFBShareFlow = false;

    private void updateAdaptableSharingMode() {
        if(GalsalioContext.getInstance().getReferralTracker().isUsingShareFlow(ShareApp.FACEBOOK_MESSENGER)){
            insideFBShareFlow=true;
        }
        else {
            insideFBShareFlow=false;
        }
    }

    /**
     * The REST answer comes back through onVideoCategories. The cached path goes through
     * refreshFromDatabase, so stored video rows can replace the cached entries.
     */
    private void loadVideoCategories() {
        VideoCategoriesQueryResult cachedResult = GalsalioContext.getInstance().getServerVideoData();
        if(cachedResult == null) {
            Log.i(TAG, "loadVideoCategories");

            restApi.getVideoCategories(0, 5, this);

        } else  {
            Log.i(TAG, "loadVideoCategories - use cached categories");

            refreshFromDatabase(cachedResult);
        }
    }

    @Override
    public void onVideoCategories(VideoCategoriesQueryResult result) {
        // A null result and an empty category list are both treated as failure and are not cached.
        // Only a non-empty result is stored on GalsalioContext, and from then on onResume uses that
        // stored result instead of calling the REST API.
        if ( result != null && result.getCategories().size() != 0 ) {
            GalsalioContext.getInstance().setServerVideoData(result);

            Log.i(TAG, "onVideoCategories - count=" + result.getCategories().size());

            setVideoCategories(result);
            getServerCategory().getAdapter().setLoading(false);
        } else {
            Log.w(TAG, "No categories loaded! - " + result);
            getServerCategory().getAdapter().setLoadingFailed();
        }
    }

    /**
     * Collects the ids of the default category's items that carry a video. If there are none, or
     * the database returns no rows for them, the cached result is shown as it is; otherwise the
     * rows are merged in first.
     */
    public void refreshFromDatabase(final VideoCategoriesQueryResult cachedResult) {
        Log.d(TAG, "refreshFromDatabase");
        List<String> videoIds = new ArrayList<String>();

        // get video ids
        VideoCategory firstCategory = cachedResult.getDefaultCategory();
        if (firstCategory.videos != null) {
            for (VideoListItem item : firstCategory.videos) {
                if (item.video != null) {
                    videoIds.add(item.video.getId());
                }
            }
        }

        if (videoIds.isEmpty()) {
            setVideoCategories(cachedResult);
        } else {
            VideoDatabaseHelper.getVideoList(getActivity(), videoIds, new VideoDatabaseHelper.VideoListReadCallback() {
                @Override
                public void onVideos(List<VideoData> videos) {
                    if (videos.isEmpty()) {
                        setVideoCategories(cachedResult);
                    } else {
                        updateCachedResultFromDB(cachedResult, videos);
                    }
                }
            });
        }
    }

    /**
     * The cached items are changed in place. Example: cached items a, b, c and database rows for a
     * and c give items whose video objects are the rows for a and c, with b's cached object kept.
     * If two rows share an id, the later one wins in the map.
     */
    public void updateCachedResultFromDB(VideoCategoriesQueryResult cachedResult, List<VideoData> videos) {
        // replace cached entries with database entries
        List<VideoListItem> cachedItems = cachedResult.getDefaultCategory().videos;
        Map<String,VideoData> videoDataMap = new HashMap<String, VideoData>(videos.size());
        for (VideoData video : videos) {
            videoDataMap.put(video.getId(), video);
        }

        for (VideoListItem item : cachedItems) {
            if (item.video != null) {
                String videoId = item.video.getId();
                if (videoDataMap.containsKey(videoId)) {
                    item.video = videoDataMap.get(videoId);
                }
            }
        }

        // Rebuild categories
        setVideoCategories(cachedResult);
    }

    /**
     * Does nothing when there is no server category (categories is still empty) or the result is
     * null. Only the default category is shown; a null video list is replaced with an empty one so
     * the adapter always gets a list.
     */
    private void setVideoCategories(VideoCategoriesQueryResult result) {
        VideoCategoryData cat = getServerCategory();
        if(cat != null) {
            ServerVideoListAdapter adapter = (ServerVideoListAdapter) cat.getAdapter();
            if(result != null && adapter != null) {
                cat.setCustomTitle(null);

                VideoCategory firstCategory = result.getDefaultCategory();
                if(firstCategory.videos == null) {
                    firstCategory.videos=new ArrayList<>();
                }
                adapter.init(restApi, firstCategory.id, firstCategory.videos);
                // The scroll position is restored after init, once the adapter holds the new
                // items.
                cat.restoreScrollPos();
                cat.setCategory(firstCategory);

                // If the page's list view already exists, the adapter is set on it again so the
                // view rebinds to the new contents.
                if(cat.listView != null) {
                    cat.listView.setAdapter(adapter);
                }

                if(categoryTabAdapter != null) {
                    categoryTabAdapter.notifyDataSetChanged();
                }

                if(tagLoader != null) {
                    tagLoader.loadTags(firstCategory);
                }
            }

        }
    }

    /**
     * The event for server lists carries the category title; the user list sends a separate event
     * with no title. In both cases the host activity is notified afterwards.
     */
    public void onFabClick(VideoCategoryData videoCategoryData) {
        if(videoCategoryData.isUserCategory()) {
            GalsalioContext.tracker().sendEvent(new EventInfo(TrackingInfo.UserActions.create_button_myvideos));
            Log.d(TAG, "fab button is clicked on my videos");
        } else {
            GalsalioContext.tracker().sendEvent(new EventInfo(TrackingInfo.UserActions.create_button_categories, videoCategoryData.getTitle()));
            Log.d(TAG, "fab button is clicked on public videos");
        }
        mCallbacks.onFabClick();
    }

    /**
     * Does nothing when the user category is already the selected tab, so no repeat tracking
     * events are sent.
     */
    public void showUserVideos(boolean smoothScroll) {
        VideoCategoryData userCategory = getUserCategory();
        if(userCategory != getCurrentCategory()) {
            selectCategoryPage(userCategory, smoothScroll);
            categoryTabAdapter.setSelectedCategory(userCategory);
        }
    }

    public void showServerVideos(boolean smoothScroll) {
        VideoCategoryData cat = getServerCategory();
        if(cat != getCurrentCategory()) {
            selectCategoryPage(cat, smoothScroll);
            categoryTabAdapter.setSelectedCategory(cat);
        }
    }

    /**
     * If the category is not in the list, the pager stays where it is, but tracking and the search
     * mode update still run. The search icon is hidden for user videos and shown for server lists,
     * and then handleSearchMode applies the change.
     */
    private void selectCategoryPage(VideoCategoryData category, boolean smoothScroll) {
        int idx = categories.indexOf(category);
        if(idx >= 0) {
            selectingPage = true;
            listPager.setCurrentItem(idx, smoothScroll);
            selectingPage = false;
        }
        boolean userCat = category.isUserCategory();


        Log.d(TAG, "selectCategoryPage - " + category.getTitle() );
        if(userCat) {
            GalsalioContext.tracker().sendEvent(new EventInfo(TrackingInfo.UserActions.switch_tab_myvideos));
            GalsalioContext.tracker().trackAdjust(AdjustEvent.SCREEN_VIDEOLIST_PRIVATE());
            ((VideoListActivity)getActivity()).searchController.showSearchIcon=false;
        }
        else {
            GalsalioContext.tracker().sendEvent(new EventInfo(TrackingInfo.UserActions.switch_tab_categories, category.getTitle()));
            // This screen event always uses the server category's title, not the title of the
            // category passed in.
            GalsalioContext.tracker().trackAdjust(AdjustEvent.SCREEN_VIDEOLIST_PUBLIC(getServerCategory().getTitle()));
            ((VideoListActivity)getActivity()).searchController.showSearchIcon=true;
        }
        ((VideoListActivity)getActivity()).searchController.handleSearchMode();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Runs for both swipes and programmatic moves. Only swipes, where selectingPage is false, go
     * on to onCategorySelected for tracking and search mode.
     */
    @Override
    public void onPageSelected(int position) {
        videoFocusManager.stopAll();
        categoryTabAdapter.setSelectedCategory(categories.get(position));
        if(!selectingPage) {
            onCategorySelected(categories.get(position));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onCategorySelected(VideoCategoryData category) {
        // Tab taps always animate the pager to the page.
        selectCategoryPage(category, true);
    }

    protected void reloadFromArguments(Bundle arguments) {
          // Check if cursor is available for Video URI
        Log.d(TAG, "reloadFromArguments");

        // restartLoader replaces any earlier loader with the same id, so each service connection
        // queries again. No query starts when the arguments carry no data URI.
        Intent intent = IntentsHelper.fragmentArgumentsToIntent(arguments);
        Uri videosUri = intent.getData();
        if(videosUri != null)  {
            getLoaderManager().restartLoader(VIDEO_QUERY_TOKEN, arguments,
                    this);
        }
    }

    /** Create new loader for Video data */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle data) {
        Log.d(TAG, "onCreateLoader");
        CursorLoader loader = null;
        Intent intent = IntentsHelper.fragmentArgumentsToIntent(data);
        Uri videosUri = intent.getData();


        if (id == VIDEO_QUERY_TOKEN) {

            // Keeps only user-type videos whose save state is YES, using the enum names quoted
            // inline, newest first by the date column. Any other loader id returns null.
            String selection = String.format("%s = '%s' AND %s = '%s'",
                    "videoType", AssetType.USER.name(),
                    "saveState", VideoData.SaveState.YES.name());

            loader = new CursorLoader(getActivity(), videosUri, GalsalioTable.Video.getTable()
                    .getProjection(), selection, null, "date DESC");
        }
        return loader;
    }

    /** Update views when cursor is done loading */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Cursors from any other loader id are closed here. When the user adapter cannot take the
        // cursor, the exception is only logged. After an update, a pending focus is tried again
        // now that the user list has rows.
        Log.d(TAG, "onLoadFinished");

        if ( getActivity() == null ) {
            // Detached from activity

        } else if ( loader.getId() == VIDEO_QUERY_TOKEN ) {
            try {
                CursorVideoListAdapter adapter = (CursorVideoListAdapter) getUserCategory().getAdapter();
                adapter.updateCursor(cursor);

                updateInitialVideoFocus();


            } catch(Exception e) {
                Log.w(TAG, "Could not update cursor adapter - " + e.toString());
            }
            Bundle args = getArguments();
            if(args != null && args.containsKey("_uri")) {
                String argData = args.get("_uri").toString();

                if(argData != null && argData.contains("blocks")) {
                    String title = args.getString(Intent.EXTRA_TITLE);
                    if(title == null) {
                        title = (String)getActivity().getTitle();
                    }
                }
            }



        } else {
            // Do not use unknown cursors - close!
            cursor.close();
        }
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private void updateVideoIfNecessary(VideoData newVideo) {
    }

    /**
     * The Handler is created on the thread that constructs the fragment, so onChange runs on that
     * thread's looper.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if ( getActivity() != null ) {
                Log.d(TAG, "ContentObserver : onChange - self=" + selfChange);
                getLoaderManager().getLoader(VIDEO_QUERY_TOKEN);
            }
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if ( getActivity() != null ) {
                // Get video id
                String type = getActivity().getContentResolver().getType(uri);
                Log.d(TAG, "ContentObserver : onChange - self=" + selfChange
                        + " uri=" + uri + " /" + type);

                // Acts only on single-video item URIs, and skips an empty id or the "videos"
                // collection segment before reading that row from the video table.
                if ( "vnd.android.cursor.item/vnd.galsalio.video".equals(type) ) {
                    String videoId = GalsalioTable.Video.getVideoId(uri);
                    if ( !TextUtils.isEmpty(videoId) && !"videos".equals(videoId) ) {
                        // Try to read the video (from video table)
                        VideoDatabaseHelper.getVideo(getActivity(), videoId, new VideoDatabaseHelper.VideoReadCallback() {
                            @Override
                            public void onVideo(VideoData video) {
                                // Update if necessary
                                updateVideoIfNecessary(video);
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * Reused by getAdapters, which clears and refills it on each call, so a list from an earlier
     * call changes too.
     */
    private List<BaseVideoListAdapter> mAdapterList = new ArrayList<BaseVideoListAdapter>();


    /**
     * Looks only in the adapter of the current pager page, and returns null if the views are not
     * built or the page index is out of range.
     */
    @Override
    public VideoListItemInterface getViewById(String videoId) {
        VideoListItemInterface vlii = null;
        try{
            vlii =  categories.get(listPager.getCurrentItem()).getAdapter().getItemViewById(videoId);
        }
        catch(NullPointerException|IndexOutOfBoundsException ex){

        }
        return vlii;
    }

    @Override
    public List<BaseVideoListAdapter> getAdapters() {
        mAdapterList.clear();

        if(categories != null) {
            for(VideoCategoryData category : categories) {
                mAdapterList.add(category.getAdapter());
            }
        }

        return mAdapterList;
    }

    /**
     * The first user category wins, and the result is null when the list is empty.
     * getServerCategory returns the first non-user category in the same way.
     */
    public VideoCategoryData getUserCategory() {
        for (VideoCategoryData category : categories) {
            if (category.isUserCategory()) {
                return category;
            }
        }
        return null;
    }

    public VideoCategoryData getServerCategory() {
        for (VideoCategoryData category : categories) {
            if (!category.isUserCategory()) {
                return category;
            }
        }
        return null;
    }

    /**
     * The selection comes from the tab adapter rather than the pager, and is null before
     * onCreateView.
     */
    public VideoCategoryData getCurrentCategory() {
        return categoryTabAdapter == null ? null : categoryTabAdapter.getSelectedCategory();
    }

    /**
     * Records the pending focus and tries it at once; if that cannot succeed yet,
     * updateInitialVideoFocus is called again from onLoadFinished.
     */
    public void setFocusedVideoId(String videoIdFocus, boolean userVideos) {
        Log.d(TAG, "vfoc setFocusedVideoId - "+videoIdFocus+"  user?="+userVideos);
        videoFocusManager.setInitialFocus(videoIdFocus, userVideos);
        updateInitialVideoFocus();
    }

    private void updateInitialVideoFocus() {
        // The pending focus is kept until selectAndFocus succeeds. Example: an id for user videos
        // restored in onCreate is skipped there because there is no tab adapter yet. onCreateView
        // then opens the user page, and onLoadFinished focuses the video and clears the pending
        // focus. A focus that is not for user videos is tried on whichever category is current.
        if(videoFocusManager.hasInitialFocus() && categories != null && categoryTabAdapter != null) {
            if(videoFocusManager.shouldGoToUserVideos()) {
                showUserVideos(false);
            }

            VideoCategoryData cat = getCurrentCategory();
            boolean success = cat.selectAndFocus(videoFocusManager.getInitialFocusId());
            Log.d(TAG, "vfoc updateInitialVideoFocus - user?="+videoFocusManager.shouldGoToUserVideos()+"  focused="+videoFocusManager.getInitialFocusId()+" - success="+success);
            if(success) {
                videoFocusManager.clearInitialFocus();
            }
        }
    }
}
