/*
 * Drives an action-bar SearchView in one of two modes, PEOPLE or ZOOBES, and hands queries to the
 * matching SearchViewController (PeopleViewController or TagsViewController). initiateSearchDialog
 * has to run first, because it fills mSearchButton, mSearchView and tagViewController, which the
 * other methods depend on. The flags mSearchDone, mInSearchMode and isEnabled are shared by the
 * listeners. A submit sets mSearchDone, focus changes clear it, and the collapse listener from
 * setSearchViewListeners reads it to decide whether to finish the activity. Tag queries are split
 * by VideoTagLoader into valid and invalid tags, and the last list returned is kept in mValidTags.
 */
package com.galsalio.sdk.ui.video.controller;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.ui.search.PeopleViewController;
import com.galsalio.sdk.ui.search.SearchViewController;
import com.galsalio.sdk.ui.video.views.TagsViewController;
import com.galsalio.sdk.utils.MaterialAnimations;
import com.galsalio.sdk.utils.UIUtils;
import com.galsalio.sdk.video.VideoTagLoader;

import java.util.ArrayList;
import java.util.List;

public class SearchController implements SearchView.OnSuggestionListener {

    private String TAG = DefaultLogger.makeLogTag(SearchController.class);

    private Activity mActivity;
    private Context mContext;
    private MenuItem mSearchButton;
    private View mSearchOverlay;
    private SearchView mSearchView;
    /**
     * Holds whichever list the most recent getAllTags, getValidTagList or getInValidTagList call
     * returned, so it can also hold invalid tags.
     */
    private List<String> mValidTags;
    private List<String> mPeopleSuggestions;
    private CursorAdapter mPeopleSuggestionAdapter;

    private SearchMode mSearchMode;
    public boolean isEnabled = false;
    /**
     * Set true on submit, and cleared on every focus change, on expand outside the video search
     * activity, and by cancelSearchProcess; the collapse listener reads it.
     */
    private boolean mSearchDone = false;
    private boolean mInSearchMode = false;
    private boolean mShowSearchIcon = true;

    public String catStringID;
    public SearchViewController tagViewController;

    public interface SearchCallBack{
        void submitQuery(List<String> tags, String query);

        void cancelSearchRequest();
    }

    public enum SearchMode {
        ZOOBES, PEOPLE
    };

    public SearchController(Activity activity) {
        mActivity = activity;
        mContext = activity.getApplicationContext();
    }

    /**
     * The menu must contain R.id.action_search with a SearchView action view, since the item and
     * its view are used without null checks.
     */
    public void initiateSearchDialog(Menu menu, SearchMode mode){
        mSearchButton = menu.findItem(R.id.action_search);
        mSearchOverlay = mActivity.findViewById(R.id.search_overlay);
        SearchManager searchManager = (SearchManager) mContext.getSystemService(Context.SEARCH_SERVICE);

        mSearchView = (SearchView) mSearchButton.getActionView();
        mSearchView.setIconifiedByDefault(true);
        TextView searchPlate = (TextView) mSearchView.findViewById(R.id.search_src_text);
        searchPlate.setTextColor(ContextCompat.getColor(mContext, R.color.neutral_light));

        // Binds the view to this activity's searchable configuration, so the default submit
        // handling delivers the query as an ACTION_SEARCH intent, which handleIntent receives.
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(mActivity.getComponentName()));
        mSearchView.setSubmitButtonEnabled(false);

        mSearchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearchView.setOnQueryTextListener(queryTextListener);
        mSearchView.setOnSearchClickListener(onSearchClickListener);
        mSearchView.setOnQueryTextFocusChangeListener(focusChangeListener);

        mSearchMode = mode;

        // Only PEOPLE mode installs its own suggestions adapter. The adapter starts with a null
        // cursor and maps SUGGEST_COLUMN_TEXT_1 to android.R.id.text1 in each row.
        if(mSearchMode == SearchMode.PEOPLE) {

            mSearchView.setQueryHint(mContext.getString(R.string.z2_search_users_bar_placeholder));
            tagViewController = new PeopleViewController(mActivity, mSearchView);

            mPeopleSuggestions = new ArrayList<>();

            mPeopleSuggestionAdapter = new SimpleCursorAdapter(mContext,
                    R.layout.view_tag_suggestions_list_item, null,
                    new String[] {SearchManager.SUGGEST_COLUMN_TEXT_1},
                    new int[] {android.R.id.text1},
                    0);

            mSearchView.setSuggestionsAdapter(mPeopleSuggestionAdapter);

        } else if(mSearchMode == SearchMode.ZOOBES) {
            mSearchView.setQueryHint(mContext.getString(R.string.search_bar_placeholder));
            tagViewController = new TagsViewController(mActivity, mSearchView);
        }

        // A call to enableSearchMode made before this method only stores the flag because
        // mSearchButton is still null, so this call applies it.
        handleSearchMode();
    }

    public SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

        String prevQuery = "";

        @Override
        public boolean onQueryTextSubmit(String query) {

            DefaultLogger.d(TAG, "Search Query is submitted");

            mSearchDone = true;
            closeSearchDialog();

            // Returning false leaves the submit to the SearchView's default handling after the
            // dialog is closed.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {

            if(newText.length() < prevQuery.length()) {
            }

            prevQuery = newText;

            if(mSearchMode == SearchMode.PEOPLE) {
            }

            return false;
        }
    };

    /**
     * Runs when the collapsed search icon is tapped. It widens the view to the full width and
     * marks search enabled, and the collapse listener clears that flag again.
     */
    View.OnClickListener onSearchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DefaultLogger.d(TAG, "onSearchClickListener");

            // Expand
            setSearchViewProperties();
            isEnabled = true;
        }
    };

    View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // isSearchActive reports this value. Any focus change, whether gained or lost, drops a
            // pending submitted state.
            mInSearchMode = hasFocus;
            mSearchDone = false;
            if(hasFocus) {
                onSearchViewFocused();
            }

            DefaultLogger.d(TAG, "onFocusChange - " + hasFocus);
        }
    };

    private void onSearchViewFocused() {
        if(mSearchView == null)
            return;
    }

     /**
      * Reports a submitted search only once and consumes it. For example, after a submit the first
      * call returns true and the next returns false until another submit.
      */
     public boolean cancelSearchProcess() {
        boolean canceled = false;

        if(mSearchDone) {
            mSearchDone = false;
            DefaultLogger.d(TAG, "Search is Canceled");
            canceled = true;
        }

        return canceled;
    }

    public void enableSearchMode(boolean enable) {
        mShowSearchIcon = enable;
        handleSearchMode();
    }

    /**
     * With the icon hidden, the search is also collapsed and the keyboard closed. With it shown,
     * the item and view are made visible again.
     */
    private void handleSearchMode() {
        if (mSearchButton == null)
            return;

        if (mShowSearchIcon == false) {
            mSearchButton.setVisible(false);
            closeSearchDialog();
            DefaultLogger.d(TAG, "SearchMode is NOT Enabled");
        } else {
            mSearchButton.setVisible(true);
            if (mSearchView != null)  {
                mSearchView.setVisibility(View.VISIBLE);
            }
            DefaultLogger.d(TAG, "SearchMode is  Enabled");
        }
    }

    /**
     * Hit-tests the touch's raw X and Y against the view's global visible rectangle, and returns
     * false until initiateSearchDialog has set up the view.
     */
    public boolean eventInSearchView(MotionEvent event) {

        if (mSearchView == null) {
            return false;
        }

        Rect outRect = new Rect();
        mSearchView.getGlobalVisibleRect(outRect);

        return outRect.contains((int) event.getRawX(), (int) event.getRawY());
    }
    public boolean isSearchActive() {
        return mInSearchMode;
    }

    /**
     * Collapses the menu item and the action view together, then hides the soft keyboard. Only
     * mSearchView is checked because both fields are assigned in initiateSearchDialog.
     */
    public void closeSearchDialog() {
        if (mSearchView == null)
            return;
        mSearchButton.collapseActionView();
        mSearchView.onActionViewCollapsed();
        UIUtils.closeKeyBoard(mActivity);
        DefaultLogger.d(TAG, "SearchView is closed");
    }

    private void setSearchOverLayVisibility(int visibility) {
        if (mSearchOverlay != null) {
            mSearchOverlay.setVisibility(visibility);
        }
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    /**
     * Reads the suggestion text from the adapter cursor's SUGGEST_COLUMN_TEXT_1 at the clicked
     * row. PEOPLE mode passes the raw text, and ZOOBES passes the parsed valid tags plus the text.
     * Returning true marks the click as handled by this code.
     */
    @Override
    public boolean onSuggestionClick(int position) {

        Cursor cursor = mSearchView.getSuggestionsAdapter().getCursor();
        cursor.moveToPosition(position);
        // Search query refinement when a suggestion is clicked
        String suggestion = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));

        if(mSearchMode == SearchMode.PEOPLE) {
            tagViewController.setQuery(suggestion);
        } else if(mSearchMode == SearchMode.ZOOBES) {
            tagViewController.setQuery(getValidTagList(suggestion), suggestion);
        }

        return true;
    }

    /**
     * Only logs the search query or the viewed URI; any other action is ignored.
     */
    public void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            DefaultLogger.i(TAG, "handleIntent search query=" + query);
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            DefaultLogger.d(TAG, "handleIntent view uri=" + uri);
        }
    }

    /**
     * Does nothing when the view has no layout params yet, such as before it is attached.
     */
    public void setSearchViewProperties() {

        if (mSearchView == null)
            return;

        ViewGroup.LayoutParams params = mSearchView.getLayoutParams();
        if (params != null) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            mSearchView.setLayoutParams(params);
        }
    }



    /**
     * Expands the item first, re-reads its action view and widens it, then fills the controller. A
     * null or empty query becomes "", so setSearchQuery(null, true) shows an empty query with
     * focus cleared.
     */
    public void setSearchQuery(String query, boolean submitted) {

        if (mSearchView == null)
            return;

        // If setSearchViewListeners has run, expanding fires onMenuItemActionExpand, which may
        // show the overlay and reset mSearchDone.
        mSearchButton.expandActionView();
        mSearchView = (SearchView) mSearchButton.getActionView();
        setSearchViewProperties();

        if (query == null || query.length() == 0) {
            query = "";
        }

        if(mSearchMode == SearchMode.PEOPLE) {
            tagViewController.setQuery(query);
        } else if(mSearchMode == SearchMode.ZOOBES) {
            tagViewController.setQuery(getValidTagList(query), query);
        }

        if (submitted) {
            mSearchView.clearFocus();
        }
    }

    public void unFocus() {
        if (mSearchView != null) {
            mSearchView.clearFocus();
            setSearchOverLayVisibility(View.INVISIBLE);
        }
    }


    /**
     * Must be called after initiateSearchDialog because mSearchButton is used directly. Outside
     * the video search activity, expand shows the overlay. Inside it, collapsing without a
     * submitted search finishes the activity with a transition, while collapsing after a submit
     * keeps it open.
     */
    public void setSearchViewListeners(final boolean fromVideoSearchActivity) {
        MenuItemCompat.setOnActionExpandListener(mSearchButton,
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        if (!fromVideoSearchActivity) {
                            setSearchOverLayVisibility(View.VISIBLE);
                            mSearchDone = false;
                        }

                        // Returning true lets the expansion go ahead.
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        isEnabled = false;
                        setSearchOverLayVisibility(View.INVISIBLE);

                        if (fromVideoSearchActivity && !mSearchDone) {
                            MaterialAnimations.finishActivityWithTransition(mActivity);
                        }

                        // Returning true lets the collapse go ahead after the overlay is hidden.
                        return true;
                    }
                });

    }

    /**
     * Calls validateTags twice, once per list, and appends the invalid tags to the valid list
     * stored in mValidTags. For example, valid [a] and invalid [b] give [a, b].
     */
    public List<String> getAllTags(String query) {
        VideoTagLoader videoTagLoader = new VideoTagLoader(mActivity);
        mValidTags = videoTagLoader.validateTags(query).validTags;
        mValidTags.addAll(videoTagLoader.validateTags(query).invalidTags);

        return mValidTags;
    }

    public List<String> getValidTagList(String query) {
        VideoTagLoader videoTagLoader = new VideoTagLoader(mActivity);
        mValidTags = videoTagLoader.validateTags(query).validTags;

        return mValidTags;
    }

    /**
     * Stores the invalid tags in mValidTags as well, replacing the valid list left by an earlier
     * call.
     */
    public List<String> getInValidTagList(String query) {
        VideoTagLoader videoTagLoader = new VideoTagLoader(mActivity);
        mValidTags = videoTagLoader.validateTags(query).invalidTags;

        return mValidTags;
    }

    public String getCatIdString() {
        return catStringID;
    }

    /**
     * Stores the tab string that getCatIdString returns.
     */
    public void setCurrentTab(String parTab) {
        catStringID = parTab;
    }

}
