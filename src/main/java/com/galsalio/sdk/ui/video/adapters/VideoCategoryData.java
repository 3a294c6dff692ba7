/*
 * Ties one video category to its adapter and to a RecyclerView that is inflated on demand, and
 * tracks the category's title and scroll position. The cursor-adapter constructor marks a user
 * category with a custom title, and the server-adapter constructor a non-user one. inflate builds
 * the views once and hands any stored adapter to setAdapter. setAdapter attaches the adapter, its
 * loading, failed and, for user categories, empty views, and a transparent footer spacer. Lookup,
 * selection and scrolling translate a video id into an adapter position and act only when the list
 * exists.
 */
package com.galsalio.sdk.ui.video.adapters;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsalio.sdk.R;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.models.video.VideoCategory;
import com.galsalio.sdk.ui.video.views.VideoListItemView;
import com.galsalio.sdk.utils.UIUtils;

/**
 * Holds information associated with a category: category itself, view where video items are displayed, 
 * view shown if category is empty, adapter associated with category (can be 
 * provided if category is user selection)...
 * 
 */
public class VideoCategoryData {

	public static final String TAG = "Galsalio.VideoCategoryData";

	private VideoCategory category;
	
	public View listHolder;
	public RecyclerView listView;
	
	public BaseVideoListAdapter mAdapter;
	
	/**
	 * Decides whether setAdapter attaches the empty view; set by the constructors and recomputed
	 * from the adapter's class in setAdapter.
	 */
	private boolean mIsUserCategory = false;
	
	private String customTitle; // Category title
	
	/**
	 * Last first-visible position read or set, applied by restoreScrollPos.
	 */
	private int scrollPos;
	
	public VideoCategoryData(CursorVideoListAdapter adapter, String title) {
		customTitle = title;
		mAdapter = adapter;
		mIsUserCategory = true;
	}
	
	public VideoCategoryData(ServerVideoListAdapter adapter) {
		mAdapter = adapter;
		mIsUserCategory = false;
	}
	
	/** Inflate views. */
	public void inflate(Context context, ViewGroup parentView, int numColumns) {
		// Guarded by isInflated, so repeated calls keep the first views and ignore a different
		// numColumns.
		if (!isInflated()) {
			LayoutInflater inflater = LayoutInflater.from(context);
			listHolder = inflater.inflate(R.layout.view_video_list, parentView, false);
			listView = (RecyclerView) listHolder.findViewById(R.id.list_view);
			
			RecyclerView.LayoutManager lm;
			// More than one column gives a vertical grid; 1, 0 or a negative count gives a
			// vertical linear list.
			if (numColumns > 1) {
				lm = new GridLayoutManager(context, numColumns, GridLayoutManager.VERTICAL, false);
			} else {
				lm = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
			}
			listView.setLayoutManager(lm);
			// An adapter given before inflation is wired here, because setAdapter only stores it
			// while listView is null.
			if (mAdapter != null) {
				setAdapter(mAdapter);
			}
		}
	}
	
	public boolean isInflated() {
		return (listView != null);
	}
	
	public boolean isUserCategory() {
		return mIsUserCategory;
	}
	
	public String getTitle() {
		// A custom title wins, then the category's title, and an empty string when neither is set.
		return (customTitle != null) ? customTitle : (category == null) ? "" : category.title;
	}
	
	public void setCustomTitle(String title) {
		customTitle = title;
	}
	
	public void setCategory(VideoCategory category) {
		this.category = category;
	}
	
	/** Set adapter used on list and attach its empty, loading and footer views. */
	public void setAdapter(BaseVideoListAdapter adapter) {
		mAdapter = adapter;
		// The adapter's class, not the constructor used, decides whether this is a user category.
		mIsUserCategory = (adapter instanceof CursorVideoListAdapter);
		if (listView != null) {
			View emptyView = listHolder.findViewById(R.id.empty_list);
			View loadingView = listHolder.findViewById(R.id.loading_bar);
			View loadingFailedView = listHolder.findViewById(R.id.loading_failed);
			listView.setAdapter(adapter);
			// Only user categories get the empty view; server adapters get only the loading and
			// failed views.
			if (isUserCategory()) {
				adapter.setEmptyView(emptyView);
			}
			adapter.setLoadingView(loadingView);
			adapter.setLoadingFailedView(loadingFailedView);
			
			adapter.addFooterView(createBottomPadding(listView.getContext(), 80));
		}
	}
	
	private View createBottomPadding(Context context, int padding) {
		
		View padingView = new View(context);
		// The spacer spans the list width and its height comes from UIUtils.convertDip2Pixels
		// applied to the padding argument, 80 in setAdapter.
		RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, UIUtils.convertDip2Pixels(context, padding));
		padingView.setLayoutParams(params);
		// Zero alpha keeps the spacer invisible.
		padingView.setBackgroundColor(0x00000000);
		
		return padingView;
	}
	
	public BaseVideoListAdapter getAdapter() {
		return mAdapter;
	}
	
	/**
	 * Get list entry corresponding to video id
	 * @param videoId
	 * @return view corresponding to video list entry or null if no such item
	 */
	public VideoListItemView getViewById(String videoId) {
		VideoListItemView viewItem = null;
		if (mAdapter != null && listView != null) {
			// A negative position means the adapter has no item with that id.
			int position = mAdapter.getPositionFromId(videoId);
			if (position >= 0) {
				// Returns null when no view holder is attached at that position, such as an item
				// scrolled off screen, so an existing item can still give null here.
				RecyclerView.ViewHolder viewHolder = listView.findViewHolderForPosition(position);
				if (viewHolder != null) {
					View view = viewHolder.itemView;
					// Item views of any other class also give null.
					viewItem = (view instanceof VideoListItemView) ? (VideoListItemView) view : null;
				}
			}
		}
		
		return viewItem;
	}
	
	/**
	 * Select item and scroll to it in list
	 * @param videoId
	 * @return true if list contains video item
	 */
	public boolean selectAndFocus(String videoId) {
		boolean itemFound = false;
		
		if (mAdapter != null && listView != null && videoId != null) {
			// Selection is requested before the lookup, so the adapter is asked to select even an
			// id it turns out not to hold.
			mAdapter.selectItemById(videoId);
			int position = mAdapter.getPositionFromId(videoId);
			if (position >= 0) {
				listView.scrollToPosition(position);
				itemFound = true;
			}
		}
		
		return itemFound;
	}
	
	@Override
	public String toString() {
		return getTitle();
	}
	
	public int getScrollPos() {
	    // Reset on each read, so it reports 0 when the list is not inflated or the layout manager
	    // is not linear; grid layouts pass the check because GridLayoutManager extends
	    // LinearLayoutManager.
	    scrollPos = 0;
		if (listView != null) {
			RecyclerView.LayoutManager lm = listView.getLayoutManager();
			if (lm instanceof LinearLayoutManager) {
				final LinearLayoutManager llm = (LinearLayoutManager) lm;
				scrollPos = llm.findFirstVisibleItemPosition();
			}
		}
		Log.d(TAG, "getScrollPos - pos=" + scrollPos);
		return scrollPos;
	}
	
	public void setScrollPos(int pos) {
		Log.d(TAG, "setScrollPos - pos=" + pos);
		scrollPos = pos;
		// Scrolls at once when the list exists; otherwise the value waits for a later
		// restoreScrollPos call.
		restoreScrollPos();
	}
	
	public void restoreScrollPos() {
		// The guard skips both position 0 and the -1 that findFirstVisibleItemPosition reports for
		// an empty list, so only a positive position causes a scroll.
		Log.d(TAG, "restoreScrollPos - pos=" + scrollPos + "  list=" + (listView != null));
		// Restore scroll position
		if (listView != null && scrollPos > 0) {
			listView.scrollToPosition(scrollPos);
		}
	}
}
