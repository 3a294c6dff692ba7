package com.galsalio.sdk.ui.profiles;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.menu.ActionbarController;
import com.galsalio.sdk.ui.base.BaseEntryPointActivity;
import com.galsalio.sdk.ui.video.controller.SearchController;

/**
 * Finds people: the action-bar SearchView in people mode submits ACTION_SEARCH intents, whose query
 * UserSearchFragment runs against Parse. "SOURCE_KEY" names the screen the search was opened from.
 */
public class UserSearchActivity extends BaseEntryPointActivity {

    public static final String TAG = DefaultLogger.makeLogTag(UserSearchActivity.class);

    public enum UserSearchSource {
        FIND_FRIENDS, MYFEED_EMPTY
    }

    private SearchController mSearchController;
    private UserSearchFragment mUserSearchFragment;
    private String mQuery;
    private boolean mQuerySubmitted;
    private String mSource;

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        ActionbarController actionbar = new ActionbarController(this, R.menu.menu_user_search);
        setContentView(actionbar, R.layout.activity_user_search);
        actionbar.setCallback(this);

        mSearchController = new SearchController(this);
        mUserSearchFragment = (UserSearchFragment) getSupportFragmentManager().findFragmentById(R.id.search_fragment);
        mSource = getIntent().hasExtra("SOURCE_KEY") ? getIntent().getStringExtra("SOURCE_KEY") : "";
        handleIntent(getIntent());
    }

    @Override
    protected void onSafeStart() {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction()) && mUserSearchFragment != null) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            mQuery = query == null ? "" : query.trim();
            mQuerySubmitted = mUserSearchFragment.startQuery(mQuery, mSource);
            mSearchController.setSearchQuery(mQuery, mQuerySubmitted);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        mSearchController.initiateSearchDialog(menu, SearchController.SearchMode.PEOPLE);
        mSearchController.setSearchViewListeners(true);
        mSearchController.setSearchQuery(mQuery, mQuerySubmitted);
        return true;
    }
}
