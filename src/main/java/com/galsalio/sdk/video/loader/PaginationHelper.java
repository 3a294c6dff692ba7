/*
 * Decides when to fetch another page from the number of items loaded and the farthest scroll
 * position. A caller calls init, reports scrolling through updatePosition, asks isLoadNecessary,
 * takes getPageToLoad or getLoadStartPos for the request and then reports onLoadComplete or
 * onLoadFailed. A short page or a failure fixes the end at the current count.
 */
package com.galsalio.sdk.video.loader;

import com.galsalio.sdk.logging.DefaultLogger;

public class PaginationHelper
{
	// can be changed to update pagination parameters
	public int itemsPerPage = 20;
	
	private int itemsLoaded = 0;		// how many items are already loaded?
	private int maxItems = -1;			// what is the last loadable item?
	private boolean hasMaxItems = false;
	
	private int scrollPosition = 0;		// highest scroll position reached
	
	public PaginationHelper(int pageSize) {
		itemsPerPage = pageSize;
	}
	
	public void init(int itemCount) {
		this.itemsLoaded = itemCount;
		this.hasMaxItems = false;
		this.scrollPosition = 0;
		
		if (itemsLoaded % itemsPerPage != 0) {
			DefaultLogger.w("Pagination", "itemCount is not a multiple of itemsPerPage --- possibly end reached?");
		}
	}
	
	public void init() {
		init(0);
	}
	
	public void setMaxItems(int maxItemCount) {
		this.maxItems = maxItemCount;
		this.hasMaxItems = true;
	}
	
	public void setMaxPages(int maxPages) {
		// Example: 3 pages of 20 gives 41, so loading stops once the third page brings itemsLoaded
		// to 60; after two pages 40 < 41 still allows it.
		this.maxItems = (maxPages-1) * itemsPerPage + 1;
		this.hasMaxItems = true;
	}
	
	
	private int countToPages(int itemCount) {
		// Ceiling division: 21 items with 20 per page gives 2 pages, 0 items gives 0.
		return (itemCount + itemsPerPage - 1) / itemsPerPage;
	}
	
	public void updatePosition(int pos) {
		if (pos > scrollPosition) {
			scrollPosition = pos;
		}
	}
	
	public boolean isLoadNecessary() {
		if (hasMaxItems && itemsLoaded >= maxItems) {
			// we are @ end of loadable items
			return false;
		}
		
		int pagesLoaded = countToPages(itemsLoaded);
		
		// load at least one extra page beyond current scroll position
		int pagesNeeded = countToPages(scrollPosition) + 1;
		
		// Example: 20 loaded and scrolled to 15 gives 1 page loaded against 2 needed, so a load is
		// due.
		return (pagesLoaded < pagesNeeded);
	}
	
	public int getPageToLoad() {
		// Zero-based: 40 items loaded with 20 per page asks for page 2.
		return itemsLoaded / itemsPerPage; 
	}
	
	public int getLoadStartPos() {
		return itemsLoaded; 
	}
	
	public int getLoadEndPos(int totalItems) {
		return Math.min(itemsLoaded + itemsPerPage, totalItems);
	}
	
	public void onLoadFailed() {
		setEndReached();
	}
	
	public void onLoadComplete(int itemsLoadedNow) {
		itemsLoaded += itemsLoadedNow;
		// A page shorter than itemsPerPage means the server has no more items.
		if (itemsLoadedNow < itemsPerPage) {
			setEndReached();
		}
	}
	
	public void setEndReached() {
		hasMaxItems = true;
		maxItems = itemsLoaded;
	}

	@Override
	public String toString() {
		return String.format("[Page #loaded=%d page=%d scrollPos=%d maxItems=%d(%b)]",
				itemsLoaded, getPageToLoad(), scrollPosition, maxItems, hasMaxItems);
	}
	
	
}
