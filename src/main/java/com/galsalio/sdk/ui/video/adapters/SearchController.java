/*
 * Drives the toolbar search action item and its SearchView. initiateSearchDialog must run with the
 * options menu first: it finds the menu item and overlay, binds the searchable configuration and
 * listeners, then applies handleSearchMode. Flags track focus (isInSearchMode), a submitted query
 * not yet consumed (searchDone) and whether the icon was clicked (isEnabled).
 * setSearchViewListeners adds the expand and collapse handling that shows or hides the overlay,
 * and most other methods do nothing until searchView is set.
 */
package com.galsalio.sdk.ui.video.adapters;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.galsalio.sdk.R;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.utils.UIUtils;

import java.util.List;

public class SearchController implements SearchView.OnSuggestionListener {

    /**
     * These view references stay null until initiateSearchDialog runs.
     */
    MenuItem searchBtn;
    View searchOverlay;
    SearchView searchView;
    Activity activity;
    Context context;

    /**
     * Set by a click on the search icon and cleared when the action view collapses.
     */
    public boolean isEnabled = false;
    /**
     * Set on submit and consumed once by cancelSearchProcess.
     */
    private boolean searchDone = false;
    private boolean isInSearchMode = false;

    private String TAG = "SearchController";

    /**
     * Read only in handleSearchMode, so a change shows only after that method is called again.
     */
    public boolean showSearchIcon = false;

    public SearchController(Activity activity){
        this.activity = activity;
        this.context = activity.getApplicationContext();

    }
	// callback for search requests
	public interface SearchCallBack {
		public void submitQuery(List<String> tags);
		public void cancelSearchRequest();
	}

    public void initiateSearchDialog(Menu menu){
        // Associate searchable configuration with the SearchView
        searchBtn = menu.findItem(R.id.action_search);
        searchOverlay = (View)activity.findViewById(R.id.search_overlay);

        SearchManager searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) searchBtn.getActionView();
        searchView.setIconifiedByDefault(true);

        searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
        // The submit button is hidden, so the keyboard's search action set next is the way to
        // submit.
        searchView.setSubmitButtonEnabled(false);
        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        searchView.setOnQueryTextListener(queryTextListener);
        searchView.setOnSearchClickListener(onSearchClickListener);
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Updated on both focus gain and loss, so isSearchActive mirrors the query field's
                // focus.
                isInSearchMode = b;
                if(b) {
                    onSearchViewFocused();
                }

                Log.d(TAG, "onFocusChange - " + b);
            }
        });
        handleSearchMode();

    }

    private void onSearchViewFocused() {

        if (searchView != null) {
            // For example, refocusing on "cat dog" turns the text into "cat dog "; passing false
            // to setQuery changes only the text and submits nothing.
            CharSequence curQuery = searchView.getQuery();

            // append a trailing space so the next tag can be typed right away
            if (curQuery.length() > 0 && curQuery.charAt(curQuery.length() - 1) != ' ') {
                searchView.setQuery(curQuery + " ", false);
            }
        }
    }

    public MenuItem getSearchBtn() {
        return searchBtn;
    }

    /**
     * Returns true once per submitted query, then resets, so a second call returns false.
     */
    public boolean cancelSearchProcess(){
        if(searchDone){
            searchDone = false;
            Log.d(TAG, "Search is Canceled");
            return true;
        }
        else{
            return false;
        }
    }

    public void handleSearchMode(){
        if (searchBtn != null){
            // Hiding the item also collapses the view so that an open search field does not stay
            // on screen.
            if (showSearchIcon == false){
                searchBtn.setVisible(false);
                closeSearchDialog();
                Log.d(TAG, "SearchMode is NOT Enabled");
            }else{
                searchBtn.setVisible(true);
                if(searchView != null){
                    searchView.setVisibility(View.VISIBLE);
                }
                Log.d(TAG, "SearchMode is  Enabled");
            }
        }
    }

    /**
     * Returns false before setup; otherwise tests the event's raw coordinates against the view's
     * global visible rectangle.
     */
    public boolean eventInSearchView(MotionEvent ev) {
        if (searchView == null)
            return false;

        Rect searchViewLayout = new Rect();
        searchView.getGlobalVisibleRect(searchViewLayout);

        return searchViewLayout.contains((int) ev.getRawX(), (int) ev.getRawY());
    }

    public boolean isSearchActive() {
        return isInSearchMode;
    }


    public void closeSearchDialog() {
        if(searchView != null){
            // searchBtn is assigned before searchView in initiateSearchDialog, so it is set
            // whenever searchView is.
            searchBtn.collapseActionView();
            searchView.onActionViewCollapsed();
            UIUtils.closeKeyBoard(activity);
            Log.d(TAG, "SearchView is closed");
        }
    }

    private void setSearchOverLayVisibility(int newVisibility) {
        if(searchOverlay != null){
            searchOverlay.setVisibility(newVisibility);
        }
    }

	/**
	 * Both branches only log the query or URI; nothing is searched from here.
	 */
	public void handleIntent(Intent intent) {
        // search
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            Log.i(TAG, "handleIntent search query=" + query);
        // view
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri contentUri = intent.getData();
            Log.d(TAG, "handleIntent view uri=" + contentUri);
        }

	}


    @Override
    public boolean onSuggestionSelect(int i) {
        return false;
    }

    @Override
    public boolean onSuggestionClick(int position) {
        // Reads the text column of the clicked suggestion row and puts it in the field without
        // submitting; returning true marks the click as handled.
        SearchView.SuggestionsAdapter adapter = searchView.getSuggestionsAdapter();
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        String suggestion = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
        // Sets the selected suggestion as the query text.
        searchView.setQuery(suggestion, false);
        return true;
    }

    public void setSearchViewProperties() {
        if(searchView != null) {
            ViewGroup.LayoutParams layoutParams = searchView.getLayoutParams();
            if (layoutParams != null) {
                // The field is stretched to the full available width when it opens.
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                searchView.setLayoutParams(layoutParams);
            }
        }
    }

    public SearchView.OnQueryTextListener queryTextListener =  new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            Log.d(TAG, "Search Query is submitted");
            searchDone = true;
            closeSearchDialog();
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            return false;
        }

    };



    View.OnClickListener onSearchClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            Log.d(TAG, "onSearchClickListener");
            // Widens the view and marks search as enabled on each click of the icon.
            setSearchViewProperties();
            isEnabled = true;
        }
    };

    public void setSearchQuery(String query, boolean search) {
        if(searchView != null) {
            // The item is expanded first and its action view fetched again before the text is set.
            searchBtn.expandActionView();
            searchView = (SearchView) searchBtn.getActionView();
            setSearchViewProperties();

            // A null or whitespace-only query, such as "  ", becomes an empty field.
            if (query == null || query.trim().length() == 0) {
                query = "";
            }
            searchView.setQuery(query, false);

            // Even with search true nothing is submitted here; the focus is only cleared, which
            // hides the keyboard focus on the field.
            if (search) {
                searchView.clearFocus();
            }
        }
    }

    public void unFocus() {
        if (searchView != null) {
            searchView.clearFocus();
            // The overlay is hidden along with the focus.
            setSearchOverLayVisibility(View.INVISIBLE);
        }
    }

    /**
     * Needs searchBtn, so call it after initiateSearchDialog.
     */
    public void setSearchViewListeners(final boolean fromVideoSearchActivity) {

        MenuItemCompat.setOnActionExpandListener(searchBtn, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {

                // The overlay appears on expand only outside the video search activity, but a
                // collapse always hides it and clears isEnabled.
                if (!fromVideoSearchActivity) {
                    setSearchOverLayVisibility(View.VISIBLE);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {

                isEnabled = false;
                setSearchOverLayVisibility(View.INVISIBLE);
                if (!fromVideoSearchActivity) {
                }
                return true;
            }
        });
    }
}
