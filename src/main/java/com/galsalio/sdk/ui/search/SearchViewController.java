package com.galsalio.sdk.ui.search;

import java.util.List;

/**
 * Sets a query into a SearchView. Each subclass decides how plain and tagged queries are shown.
 */
public abstract class SearchViewController {
    /**
     * Public and may stay null. Nothing in this class calls it.
     */
    public OnNewStyledQuery onNewStyledQuery;
    public interface OnNewStyledQuery{
        /**
         * Used to update the query we send out when we press enter
         * @param query regular query
         */
        public void updateQuery(String query);
    }

    /**
     * Sets the query in the searchview
     * @param query the regular query that is already needing highlighting
     */
    public abstract void setQuery (String query);

    /**
     * Sets the query in the searchview
     * @param query the regular query that is already needing highlighting
     * @param validTagList string list of validly tagged words
     */
    public abstract void setQuery (List<String> validTagList, String query);
}
