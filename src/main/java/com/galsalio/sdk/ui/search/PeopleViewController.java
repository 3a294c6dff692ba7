package com.galsalio.sdk.ui.search;

import android.app.Activity;
import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.galsalio.sdk.R;

import java.util.List;

/**
 * Fills the SearchView and gives the whole query one background and text colour. Tags are ignored.
 */
public class PeopleViewController extends SearchViewController {
    private Activity mActivity;
    private SearchView mSearchView;

    /**
     * Constructor for SearchViewController on PeopleView
     * @param activity which context we are referencing from
     * @param searchView and the specific searchView we are calling from
     */
    public PeopleViewController(Activity activity, SearchView searchView){
        mActivity = activity;
        mSearchView = searchView;
    }



    /**
     * We don't highlight words that are selected as tags
     * @param validTagList passes in the validtags
     * @param query passes in the query that should be set
     */
    @Override
    public void setQuery(List<String> validTagList, String query){

    }

    /**
     * Highlighs the current query from the search bar
     * @param query passes in the query that should be set
     */
    @Override
    public void setQuery(String query){
        mSearchView.setQuery(query, false); // must be done first
        // styleQueryText reads the field's current text, so it has to run after the query is set.
        styleQueryText();
    }

    /**
     * Gets the spanble string to modify from the searchview
     * @return that TextView usually of searchview
     */
    public TextView initSearchTextView(){
        TextView toInputTextView = (TextView)    mSearchView.findViewById(R.id.search_src_text);
        return  toInputTextView;
    }
    /**
     * Takes the current query and highlights relevant text
     */
    public void styleQueryText(){
        TextView text = initSearchTextView();
        // The cast assumes the field holds Spannable text. Spans run from 0 to the text length, so
        // empty text gets zero-width spans.
        Spannable sText = (Spannable) text.getText();
        sText.setSpan(new BackgroundColorSpan(mActivity.getResources().getColor(R.color.accent_secondary)), 0, text.length(), 0);
        sText.setSpan(new ForegroundColorSpan(mActivity.getResources().getColor(R.color.neutral_light)), 0, text.length(), 0);
    }

}
