/*
 * Base for story list adapters that tracks selected stories, mapping each story id to its list
 * position so the matching row can be refreshed. toggleSelection and the silent methods edit that
 * map. clearAllExceptLast uses the last added id to decide which entry survives. The selection
 * listener is told about toggles, silent selects and clearAllExceptLast.
 */
package com.galsalio.sdk.ui.storypicker.adapters;

import android.support.v7.widget.RecyclerView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class SelectableAdapter extends RecyclerView.Adapter<StoryListAdapter.StoryListViewHolder> {

    public interface OnSelectionChangeListener {
        public void onSelectionChanged();
    }

    // StoryID -> PositionOnList
    private Map<Integer, Integer> mSelectedItems;
    private OnSelectionChangeListener mSelectionListener;
    private int mLastSelectedStoryId;

    public SelectableAdapter(OnSelectionChangeListener selectionListener) {
        mSelectedItems = new HashMap<>(4);
        this.mSelectionListener = selectionListener;
    }

    public boolean isSelected(int storyId) {
        return mSelectedItems.containsKey(storyId);
    }

    /**
     * Only adding a story updates mLastSelectedStoryId; removing one leaves it pointing at the
     * removed id. The listener runs before the row refresh.
     */
    public void toggleSelection(int storyId, int position) {
    	if (mSelectedItems.containsKey(storyId)) {
    		mSelectedItems.remove(storyId);
        } else {
            mSelectedItems.put(storyId, position);
            mLastSelectedStoryId = storyId;   		
        }
        if (mSelectionListener != null) {
            mSelectionListener.onSelectionChanged();
        }
        notifyItemChanged(position);
    }
    
    /**
     * Works like the add branch of toggleSelection but refreshes no row; removeSilent below
     * neither refreshes a row nor calls the listener.
     */
    public void selectSilent(int storyId, int position) {
		mSelectedItems.put(storyId, position);
		mLastSelectedStoryId = storyId;   		
        if (mSelectionListener != null) {
            mSelectionListener.onSelectionChanged();
        }
    }

    public void removeSilent(int storyId) {
		mSelectedItems.remove(storyId);
    }
    
    public void clearSelection() {
        if (mSelectedItems.size() > 0) {
        	mSelectedItems.clear();            
            notifyDataSetChanged();
        }
    }

    public void clearAllExceptLast() {
        if (mSelectedItems.size() > 0) {
            Iterator<Map.Entry<Integer, Integer>> it = mSelectedItems.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, Integer> entry = it.next();
                int itemPos = entry.getValue();
                // The key unboxes for an int comparison. Removing through the iterator avoids a
                // ConcurrentModificationException, and each dropped entry's stored position is
                // refreshed.
                if (entry.getKey() == mLastSelectedStoryId) {
                    continue;
                }
                it.remove();
	        	notifyItemChanged(itemPos);
            }
	            
	        if (mSelectionListener != null) {
	            mSelectionListener.onSelectionChanged();
	        }
        }
    }
    
    public int getSelectedItemCount() {
        return mSelectedItems.size();
    }

    public void setLastSelected(int storyId) {
    	mLastSelectedStoryId = storyId;
    }

    /**
     * Updates the stored row of a story that is already selected without selecting it, so later
     * refreshes in clearAllExceptLast reach the right row.
     */
    public void changeSelectedPos(int storyId, int pos) {
    	if (mSelectedItems.containsKey(storyId)) {
    		mSelectedItems.put(storyId, pos);
        }
    }

}
