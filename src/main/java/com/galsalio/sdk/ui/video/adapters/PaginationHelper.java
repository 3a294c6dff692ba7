package com.galsalio.sdk.ui.video.adapters;

import java.util.List;

/**
 * Helper class to track pagination state
 *
 */
public class PaginationHelper {
	public int itemsPerPage = 20;
	private int itemsLoaded = 0;
	private int maxItems = -1;
	private boolean useMaxItems = false;
	private int scrollPosition = 0;
	/**
	 * Starts true, so no load is reported necessary until init is called.
	 */
	private boolean isEndReached = true;
	private boolean isLoadingMore = false;

	// constructor
	public PaginationHelper(int itemsPerPage) {
		this.itemsPerPage = itemsPerPage;
	}

	/**
	 * Resets the load state but keeps scrollPosition and maxItems. useMaxItems is cleared, so any
	 * limit must be set after init.
	 */
	public void init(int position) {
		itemsLoaded = position;
		useMaxItems = false;
		isEndReached = false;
		isLoadingMore = false;
	}

    public void init() {
        init(0);
    }

	public void setMaxItems(int maxItems) {
		this.maxItems = maxItems;
		this.useMaxItems = true;
	}

	public void setMaxPages(int maxPages) {
		// Allows exactly maxPages loads. For 3 pages of 20, maxItems is 41: loads run at 0, 20 and
		// 40 items loaded and stop at 60.
		this.maxItems = (maxPages - 1) * itemsPerPage + 1;
		this.useMaxItems = true;
	}

	/**
	 * Convert item count to number of pages needed to store them
	 */
	private int countToPages(int count) {
		// Ceiling division: 21 items with 20 per page gives 2 pages. itemsPerPage must be
		// positive.
		return (count + itemsPerPage - 1) / itemsPerPage;
	}

	/**
	 * Update position in list
	 * @param position - position in list
	 */
	public void updatePosition(int position) {
		// save new scroll position if further down the list
		if (position > scrollPosition)
			scrollPosition = position;
	}

	/**
	 * Compute if the next page needs to be loaded
	 */
	public boolean isLoadNecessary() {
		boolean loadNeeded = false;

		if (!isEndReached && !isLoadingMore && (!useMaxItems || itemsLoaded < maxItems)) {
			int pagesLoaded = countToPages(itemsLoaded);
			// Stay one page ahead of the furthest scroll position. Scroll position 25 wants 3
			// pages, so with 40 items (2 pages) loaded a load is needed.
			int pagesDesired = countToPages(scrollPosition) + 1;

			if (pagesLoaded < pagesDesired)
				loadNeeded = true;
		}

		return loadNeeded;
	}
	
	/**
	 * Return the next page number to load.
	 */
	public int getPageToLoad() {
		return itemsLoaded / itemsPerPage;
	}
	
	/**
	 * Return a list of items that should be loaded from a list with all items
	 */
	public <E> List<E> getSubsetToLoad(List<E> items) {
		// itemsLoaded must not exceed items.size(), or subList throws.
		int lastElement = itemsLoaded + itemsPerPage;
		
		if (lastElement > items.size())
			lastElement = items.size();
		
		return items.subList(itemsLoaded, lastElement);
	}

	/**
	 * Call right before loading next page
	 */
	public void setIsLoading() {
		isLoadingMore = true;
	}

	public void onLoadFailed() {
		isLoadingMore = false;
		// A failure stops pagination until init is called again.
		isEndReached = true;
	}

	public void onLoadComplete(int itemsFound) {
		isLoadingMore = false;
		itemsLoaded += itemsFound;

		// A short page ends the list. A full last page leaves the end open, so one more load may
		// come back empty.
		if (itemsFound < itemsPerPage) {
			isEndReached = true;
		}
	}

	public void setEndReached() {
		isEndReached = true;
	}

	@Override
	public String toString() {
		return String.format("[Page #loaded=%d page=%d scrollPos=%d end=%b loading=%b]", itemsLoaded, getPageToLoad(), scrollPosition, isEndReached, isLoadingMore);
	}
}
