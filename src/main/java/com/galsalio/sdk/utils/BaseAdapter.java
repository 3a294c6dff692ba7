package com.galsalio.sdk.utils;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * RecyclerView adapter that shows one of its empty, loading and load-failed views to match the
 * list and load state (failed first, then loading, then empty); the others become INVISIBLE.
 */
public abstract class BaseAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private View mEmptyView;
    private View mLoadingView;
    private View mLoadingFailedView;
    private boolean isLoading = false;
    private boolean isLoadFailed = false;

    public abstract boolean isEmptyList();

    protected void updateEmptyView() {
        View visibleView = null;
        if (mLoadingFailedView != null && isLoadFailed) {
            visibleView = mLoadingFailedView;
        } else if (mLoadingView != null && (isLoading || isLoadFailed)) {
            visibleView = mLoadingView;
        } else if (isEmptyList()) {
            visibleView = mEmptyView;
        }
        showIfMatches(mLoadingView, visibleView);
        showIfMatches(mLoadingFailedView, visibleView);
        showIfMatches(mEmptyView, visibleView);
    }

    private void showIfMatches(View v, View visibleView) {
        if (v != null) {
            v.setVisibility(v == visibleView ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setmEmptyView(View view) {
        mEmptyView = view;
        updateEmptyView();
    }

    public void setLoadingView(View view) {
        mLoadingView = view;
        updateEmptyView();
    }

    public void setmLoadingFailedView(View view) {
        mLoadingFailedView = view;
        updateEmptyView();
    }

    /** Starting a load clears an earlier failure. */
    public void setLoading(boolean loading) {
        isLoading = loading;
        if (loading) isLoadFailed = false;
        updateEmptyView();
    }

    public void setLoadingFailed() {
        isLoadFailed = true;
        updateEmptyView();
    }
}
