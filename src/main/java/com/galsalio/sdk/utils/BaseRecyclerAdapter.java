/*
 * Holds a list of models for a RecyclerView and keeps optional empty, loading and load-failed
 * views in step with that list. Subclasses create and bind the view holders, while this class owns
 * the list. Most list mutators end in setEmptyList, which clears the loading flag, picks the
 * status view to show and calls notifyDataSetChanged. finishList posts the same end-of-load
 * handling to the Activity's UI thread, so it can be called from a background thread; when no
 * Activity was given it does nothing.
 */
package com.galsalio.sdk.utils;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class BaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    List<T> mItemList;
    Class<T> mModelClass;
    @Override
    abstract public VH onCreateViewHolder(ViewGroup parent, int viewType);
    @Override
    abstract public void onBindViewHolder(VH holder, final int position);
    Activity mActivity;

    Class<VH> mViewHolderClass;

    public BaseRecyclerAdapter(Class<T> modelClass, Class<VH> viewHolderClass, Activity activity){
        mModelClass = modelClass;
        mViewHolderClass = viewHolderClass;
        mItemList = new ArrayList<T>(4);
        mActivity = activity;
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    public T getItem(int position){
        // Out-of-range positions, including negative ones, give null instead of throwing.
        if(position>=0 && position< mItemList.size()) return mItemList.get(position);
        return null;
    }

    public void removeItem(int position){
        // Precondition: position must be valid here, since ArrayList.remove throws
        // IndexOutOfBoundsException otherwise.
        mItemList.remove(position);
        setEmptyList();
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the item's hashCode, so equal items report the same id.
        T item = mItemList.get(position);
        return item.hashCode();
    }

    public void clear(){
        // Neither notifies the adapter nor refreshes the status views; clearData does both.
        mItemList.clear();
    }

    private View emptyView = null;
    private View loadingView = null;
    private View loadingFailedView = null;
    private boolean isLoading = false;
    private boolean isLoadFailed = false;

    /*
    Shows the attached view matching the current state (load failed, loading or empty list)
    and hides the others.
     */

    protected void updateEmptyView(){

        boolean allowSearchResult = isEmptyList();

        /*
        Determine which view should be visible. This order
         of presedence loadingFailedView > loadingView > allowSearchResult/emptyView
         */
        View visibleView = null;
        // Example: with a failed load but no failure view attached, the loading view stands in for
        // it. With items present and no load running or failed, visibleView stays null and every
        // attached view is hidden.
        if(loadingFailedView!=null && isLoadFailed){
            visibleView = loadingFailedView;
        } else if(loadingView!=null && (isLoading || isLoadFailed)){
            visibleView = loadingView;
        } else if(allowSearchResult){
            visibleView = emptyView;
        }
          /*
            show the selected view and hide the other attached ones
         */
        showIfMatches(loadingView,visibleView);
        showIfMatches(loadingFailedView,visibleView);
        showIfMatches(emptyView,visibleView);
    }

    private void showIfMatches(View v, View visibleView){
        if(v!=null){
            if(v==visibleView){
                v.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE, so hidden views keep their layout space.
                v.setVisibility(View.INVISIBLE);
            }
        }
    }
    public void setEmptyView(View view){
        emptyView = view;
        updateEmptyView();
    }
    public void setLoadingView(View view){
        loadingView = view;
        updateEmptyView();
    }
    public void setLoadingFailedView(View loadFailedView) {
        loadingFailedView = loadFailedView;
        updateEmptyView();
    }
    public void setLoading(boolean loading){
        isLoading = loading;
        // Starting a load clears an earlier failure, but ending one leaves isLoadFailed as it was.
        if(loading) isLoadFailed = false;
        updateEmptyView();
    }
    public void setLoadingFailed(){
        isLoadFailed = true;
        updateEmptyView();
    }
    public boolean isEmptyList() {
        return getItemCount() == 0;
    }

    public void setData(List<T> dataList){
        mItemList.clear();
        mItemList.addAll(dataList);
        setEmptyList();
    }

    public void setData(List<T> dataList, Comparator<T> comparator){
        mItemList.clear();
        mItemList.addAll(dataList);
        Collections.sort(mItemList, comparator);
        setEmptyList();
    }

    public void addData(List<T> dataList){
        mItemList.addAll(dataList);
        setEmptyList();
    }
    public void addData(T dataList){
        // Matching uses equals. A new item goes to the top, while an equal one replaces the old
        // entry at its own position, so the order is kept.
        if(!mItemList.contains(dataList)){
            mItemList.add(0 ,dataList);
        } else {
            int index = mItemList.indexOf(dataList);
            mItemList.remove(index);
            mItemList.add(index, dataList);
        }
        setEmptyList();
    }
    public void addToLast(T data){
        mItemList.add(data);
        setEmptyList();
    }
    public void addData(T data, Comparator<T> comparator){
        if(!mItemList.contains(data)){
            // New items are appended and then the whole list is re-sorted, so their final place
            // comes from the comparator.
            mItemList.add(data);
        } else {
            int index = mItemList.indexOf(data);
            mItemList.remove(index);
            mItemList.add(index, data);
        }
        Collections.sort(mItemList, comparator);
        setEmptyList();
    }

    public void updateData(T dataItem) {
        // Only notifies the adapter; the position is found through equals, so the argument must
        // equal an element already in the list.
        int index = mItemList.indexOf(dataItem);
        notifyItemChanged(index);
    }

    public T getData(T filter){
        // Returns the stored element equal to filter, which may be a different instance, or null
        // when none matches.
        return mItemList.indexOf(filter) != -1 ? mItemList.get(mItemList.indexOf(filter)) : null;
    }

    public void setEmptyList() {
        setLoading(false);
        updateEmptyView();
        notifyDataSetChanged();
    }
    public void onLoadFinished(){
        setLoading(false);
        updateEmptyView();
    }
    public void onLoadFailed(){
        setLoading(false);
        updateEmptyView();
    }
    public void finishList(final boolean loadFailed){
        if(mActivity!=null){
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // onLoadFailed does not set isLoadFailed, since only setLoadingFailed does
                    // that; after it runs, the list size decides between a plain refresh and the
                    // empty-list handling.
                    if(loadFailed){
                        onLoadFailed();
                    }
                    if (mItemList.size() > 0) {
                        onLoadFinished();
                        notifyDataSetChanged();
                    } else if (mItemList.size() == 0) {
                        setEmptyList();
                    } else {
                        onLoadFinished();
                    }
                }
            });

        }
    }
    public void clearData(){
        mItemList.clear();
        setEmptyList();
    }
}
