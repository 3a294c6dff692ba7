/*
 * Shows video search results for a query taken from a search intent, and keeps the result list
 * across activity recreation. The intent from onCreate or onNewIntent is handled in onResume.
 * There, submitQuery either starts a fresh query in the VideoSearchFragment from the intent's URI
 * or SearchManager.QUERY extra, or hands back the saved ID list when onRestoreInstanceState has
 * just filled mCachedList. mQuery and mQuerySubmitted are given to the SearchController both then
 * and when the options menu is built. This activity is set as the tag view controller's query
 * listener, and updateQuery stores the query it reports. The event handler is on VideoEventBus
 * from onStart to onStop, and the activity itself, for username clicks, from onResume to onPause.
 */
package com.galsalio.sdk.ui.video;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;

import com.squareup.otto.Subscribe;
import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.menu.ActionbarController;
import com.galsalio.sdk.ui.base.BaseActivity;
import com.galsalio.sdk.ui.search.SearchViewController;
import com.galsalio.sdk.ui.video.controller.SearchController;
import com.galsalio.sdk.ui.video.events.VideoEventBus;
import com.galsalio.sdk.ui.video.events.VideoMainEventHandler;
import com.galsalio.sdk.ui.video.list.VideoSearchFragment;
import com.galsalio.sdk.utils.MaterialAnimations;
import com.galsalio.sdk.utils.UIUtils;
import com.galsalio.sdk.utils.ottoevents.UsernameClickedEvent;

import java.util.ArrayList;

public class VideoSearchActivity extends BaseActivity implements SearchViewController.OnNewStyledQuery {

    public static final String TAG = DefaultLogger.makeLogTag(VideoSearchActivity.class);

    /**
     * Bundle keys for the fragment's cached result IDs and the current query, written in
     * onSaveInstanceState and read in handleSavedValues.
     */
    private static final String IDS_LIST_TAG = "IDsList";
    private static final String QUERY_TAG = "mQuery";

    public static final String EXTRA_CATEGORY_STRING_ID = "categoryStringId";
    public static final String EXTRA_CATEGORY_ID = "categoryId";

    private SearchController mSearchController;
    private String mQuery;
    private boolean mQuerySubmitted;

    /**
     * Non-null only between onRestoreInstanceState and the end of onResume; while it is set,
     * submitQuery reuses these IDs instead of running a new query.
     */
    private ArrayList<String> mCachedList;

    private VideoSearchFragment mVideoSearchFragment;

    private VideoMainEventHandler mEventHandler;

    private SearchViewController mTagsViewController;

    /**
     * The intent to handle on the next onResume; onNewIntent replaces it so that a new search sent
     * to a running instance is picked up.
     */
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionbarController actionbarController = new ActionbarController(this, R.menu.menu_video_list);
        setContentView(actionbarController, R.layout.activity_video_search);

        mSearchController = new SearchController(this);

        mVideoSearchFragment = (VideoSearchFragment) getSupportFragmentManager().findFragmentById(R.id.search_fragment);

        intent = getIntent();

        mEventHandler = new VideoMainEventHandler(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registration depends on GalsalioContext being initialized; onStop checks the same
        // condition so register and unregister stay paired.
        if (GalsalioContext.isInitialized()) {
            VideoEventBus.get().register(mEventHandler);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (GalsalioContext.isInitialized()) {
            VideoEventBus.get().unregister(mEventHandler);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.intent = intent;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The fragment's current ID list is saved with the query so a recreated activity can show
        // the same results without searching again.
        outState.putStringArrayList(IDS_LIST_TAG, (ArrayList)mVideoSearchFragment.cacheIDsList());
        outState.putString(QUERY_TAG, mQuery);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        handleSavedValues(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // handleIntent must run before mCachedList is cleared: submitQuery uses the restored list
        // on this pass only, and any later resume runs a fresh query from the intent.
        handleIntent(intent);
        mEventHandler.onActivityResume();
        mCachedList = null;

        // A failed bus registration is logged rather than thrown, so the activity keeps running
        // without username-click events.
        try {
            VideoEventBus.get().register(this);
        } catch(NullPointerException |IllegalArgumentException e) {
            DefaultLogger.e(TAG, e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mEventHandler.onActivityPause();

        try {
            VideoEventBus.get().unregister(this);
        } catch(NullPointerException |IllegalArgumentException e) {
            DefaultLogger.e(TAG, e);
        }
    }

    @Subscribe
    public void onUsernameClicked(UsernameClickedEvent e) {
        // Opens the clicked user's profile with the username as an extra, using the shared
        // transition animation.
        Intent intent = GalsalioContext.getInstance().getNavController().getUserProfileIntent(this);
        intent.putExtra("EXTRA_EXTERNAL_USER", e.getUsername());
        MaterialAnimations.launchActivityWithTransition(this, intent);
    }

    /**
     * Handle intent from onCreate() or onNewIntent()
     */
    public void handleIntent(Intent intent) {
        DefaultLogger.i(TAG, "handleIntent -- " + intent.toString());
        if (intent.getExtras() != null) {
            for (String key: intent.getExtras().keySet()) {
                DefaultLogger.i(TAG, "handleIntent -- EXTRA key="+key+"  val="+intent.getExtras().get(key));
            }
        }
        DefaultLogger.i(TAG, "handleIntent -- data=" + intent.getData());
        // Only ACTION_SEARCH intents trigger a query; any other intent is just logged.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            submitQuery();
            mSearchController.setSearchQuery(mQuery, mQuerySubmitted);
            DefaultLogger.i(TAG, "handleIntent search mQuery : " + mQuery);
        }
    }

    private void handleSavedValues(Bundle savedInstanceState) {
        // A missing query restores as an empty string, not null; an absent ID list leaves
        // mCachedList as it was, so submitQuery then runs a fresh query.
        if (savedInstanceState.get(QUERY_TAG) != null) {
            mQuery = savedInstanceState.getString(QUERY_TAG);
        } else {
            mQuery = "";
        }

        if (savedInstanceState.get(IDS_LIST_TAG) != null) {
            mCachedList = savedInstanceState.getStringArrayList(IDS_LIST_TAG);
        }
    }

    private void submitQuery() {
        if (mCachedList == null) { // A fresh search
            // A URI in the intent wins over the query extra: for a data URI whose path ends in
            // /search/cats, the query becomes its last path segment, cats.
            Uri search = intent.getData();
            if (search == null) {
                mQuery = intent.getStringExtra(SearchManager.QUERY);
            } else {
                mQuery = search.getLastPathSegment();
            }
            // The SearchController expands the query to all its tags, and mQuerySubmitted records
            // what the fragment's startQuery returns.
            mQuerySubmitted = mVideoSearchFragment.startQuery(mSearchController.getAllTags(mQuery));
            DefaultLogger.i(TAG, "New Search Query submitted , current mQuery is : " + mQuery);
        } else { // Restored results from the saved instance state
            // A restored but empty ID list counts as not submitted.
            mQuerySubmitted = mCachedList.size() > 0;
            mVideoSearchFragment.setCachedIDsList(mCachedList);
            DefaultLogger.i(TAG, "Cached results being displayed");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        mSearchController.initiateSearchDialog(menu, SearchController.SearchMode.ZOOBES);
        // The search view gets the current query and submission state, and this activity becomes
        // the receiver of edited queries through updateQuery.
        mSearchController.setSearchQuery(mQuery, mQuerySubmitted);
        mSearchController.setSearchViewListeners(true);
        mTagsViewController = mSearchController.tagViewController;
        mTagsViewController.onNewStyledQuery = this;

        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean dispatch;
        // Back is consumed on both key down and key up, and the finish transition runs only on key
        // up, so one press finishes the activity once.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                MaterialAnimations.finishActivityWithTransition(this);
            }
            dispatch = true;
        } else {
            dispatch = super.dispatchKeyEvent(event);
        }
        return dispatch;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch hides the keyboard and drops search focus before the event is dispatched
        // normally.
        UIUtils.closeKeyBoard(this);
        mSearchController.unFocus();

        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DefaultLogger.d(TAG, "onActivityResult - " + resultCode + " - " + requestCode);

        // Results go to the event handler first, then to the base class.
        mEventHandler.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void updateQuery(String mQueryReturned) {
        mQuery = mQueryReturned;
    }

}
