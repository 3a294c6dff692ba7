/*
 * Base fragment that connects a RecyclerView to a video adapter, choosing a grid or a
 * single-column list from the screen width. It keeps the list in step with VideoEventBus. A scroll
 * target, either a video id or a position saved in the instance state, is cached and applied by
 * scrollToVideo only once the adapter has items; the data observer triggers that the first time
 * items appear. The fragment is on the bus from onCreate to onDestroy and has its scroll listener
 * and observer attached from onResume to onPause. It removes items on DELETED and REMOVE events
 * and posts SCROLL focus events as the list moves.
 */
package com.galsalio.sdk.ui.video.list;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.ui.recycler.BaseRecyclerAdapter;
import com.galsalio.sdk.ui.video.adapters.BaseVideoListAdapter;
import com.galsalio.sdk.ui.video.events.StickyCardEvent;
import com.galsalio.sdk.ui.video.events.VideoEventBus;
import com.galsalio.sdk.ui.video.events.VideoFocusEvent;
import com.galsalio.sdk.ui.video.events.VideoUpdateEvent;
import com.galsalio.sdk.utils.UIUtils;

/**
 * Base fragment for video lists that initializes list adapter and has common methods for video fragments.
 *
 */
public class AbstractVideoListFragment extends Fragment {

    protected static final String TAG = DefaultLogger.makeLogTag(AbstractVideoListFragment.class);

    private RecyclerView mListView;
    private BaseVideoListAdapter mAdapter;
    /**
     * Set once the first non-empty change has been handled and never reset, so later data changes
     * no longer call scrollToVideo.
     */
    private boolean isPopulated = false;
    /**
     * Applies a cached scroll target the first time the adapter reports items. A change while the
     * list is still empty leaves isPopulated false, so a later load can try again.
     */
    private RecyclerView.AdapterDataObserver serverAdapterListener = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            if (!isPopulated) {
                if (mAdapter.getListItemCount() > 0) {
                    scrollToVideo();
                    isPopulated = true;
                }
                super.onChanged();
            }
        }
    };

    /**
     * Must run before onResume for the scroll listener and data observer to attach, since onResume
     * skips them while mListView or mAdapter is null. The column count is the screen width in dp
     * divided by 360: a 720dp screen gets a 2-column grid, and a 411dp screen gets 1 column and so
     * a linear list.
     */
    protected void initListView(RecyclerView listView, BaseVideoListAdapter adapter) {

        mListView = listView;
        mAdapter = adapter;

        Context context = getActivity();

        // see if we should use a grid or list layout manager
        int columnWidth = 360;
        int gridCount = UIUtils.getScreenWidthDp(context) / columnWidth;
        if (gridCount < 1) {
            gridCount = 1;
        }

        RecyclerView.LayoutManager layout;
        if (gridCount > 1) {
            layout = new GridLayoutManager(context, gridCount, GridLayoutManager.VERTICAL, false);
        } else {
            layout = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        }
        listView.setLayoutManager(layout);
        listView.setAdapter(mAdapter);

        addBottomPadding(context, mAdapter, 80);
    }

    /**
     * Uses the same layout choice as the other overload. The progress footer starts hidden and is
     * added before the 80dp padding, so the padding stays the last footer.
     */
    protected void initListView(RecyclerView listView, BaseVideoListAdapter adapter, View progressFooter) {

        mListView = listView;
        mAdapter = adapter;

        Context context = getActivity();

        // see if we should use a grid or list layout manager
        int columnWidth = 360;
        int gridCount = UIUtils.getScreenWidthDp(context) / columnWidth;
        if (gridCount < 1) {
            gridCount = 1;
        }

        RecyclerView.LayoutManager layout;
        if (gridCount > 1) {
            layout = new GridLayoutManager(context, gridCount, GridLayoutManager.VERTICAL, false);
        } else {
            layout = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        }
        listView.setLayoutManager(layout);
        listView.setAdapter(mAdapter);

        if (progressFooter != null) {
            progressFooter.setVisibility(View.GONE);
            mAdapter.addFooterView(progressFooter);
        }

        addBottomPadding(context, mAdapter, 80);
    }

    public RecyclerView getmListView() {
        return mListView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoEventBus.get().register(this);

        // The restored position is only cached here, because mListView is still null and
        // scrollToVideo returns early. It is applied once the list is populated.
        if (savedInstanceState != null) {
            setScrollPos(savedInstanceState.getInt(KEY_SCROLL_POS, -1));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        VideoEventBus.get().unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Any exception is ignored here, which covers a null mListView when initListView was never
        // called.
        try {
            mListView.removeOnScrollListener(scrollListener);
        } catch (Exception e) {
        }

        try {
            if (mAdapter == null) {
                DefaultLogger.w(TAG, "Could not unregister adapter , mAdapter = null");
            } else {
                mAdapter.unregisterAdapterDataObserver(serverAdapterListener);
            }
        } catch (IllegalStateException | NullPointerException npe) {
            DefaultLogger.e(TAG, "Could not unregister adapter", npe);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mListView != null) {
            mListView.addOnScrollListener(scrollListener);
        }

        try {
            if (mAdapter != null) {
                mAdapter.registerAdapterDataObserver(serverAdapterListener);
            }
        } catch (Exception e) {
            DefaultLogger.e(TAG, "Could not register adapter", e);
        }
    }

    protected static final String KEY_SCROLL_POS = "scrollPos";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the first visible position, or -1 when there is no list or no
        // LinearLayoutManager. A stored -1 is restored as no target.
        outState.putInt(KEY_SCROLL_POS, getScrollPos());
    }

    /**
     * Adds a transparent full-width footer whose height is given in dp and converted to pixels, so
     * the last real item can scroll above the bottom edge.
     */
    protected static void addBottomPadding(Context context, BaseRecyclerAdapter<?> adapter, int padding) {
        View lastItem = new View(context);
        int paddingPix = UIUtils.convertDip2Pixels(context, padding);
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, paddingPix);
        lastItem.setLayoutParams(layoutParams);
        lastItem.setBackgroundColor(Color.TRANSPARENT);
        adapter.addFooterView(lastItem);
    }

    private String cachedVideoScrollId = null;
    private int cachedScrollPos = -1;
    /**
     * Scroll offset at the last posted SCROLL event. The value -1 means none has been posted yet,
     * so the first scroll always posts.
     */
    private int lastScrollEventPos = -1;

    /**
     * If the list already has items, the scroll happens now. Otherwise the id waits for the first
     * populated change.
     */
    public void setScrollVideoId(String videoId) {
        cachedVideoScrollId = videoId;
        scrollToVideo();
    }

    private void setScrollPos(int pos) {
        cachedScrollPos = pos;
        scrollToVideo();
    }

    protected void scrollToVideo() {
        
        // With no list or no items, the cached targets are kept for a later call.
        if (mListView == null || mAdapter == null || mAdapter.getListItemCount() == 0) {
            return;
        }

        // A video id takes priority over a cached position and clears both. If the id is not in
        // the adapter, pos is negative and nothing scrolls.
        if (cachedVideoScrollId != null) {
            int pos = mAdapter.getPositionFromId(cachedVideoScrollId);
            if (pos >= 0) {
                doSetScrollPos(pos);
            }
            cachedVideoScrollId = null;
            cachedScrollPos = -1;

        } else if (cachedScrollPos >= 0) {
            doSetScrollPos(cachedScrollPos);
            cachedScrollPos = -1;
        }
    }
    
    private int getScrollPos() {
        int pos = -1;
        if (mListView != null) {
            RecyclerView.LayoutManager layoutManager = mListView.getLayoutManager();
            // GridLayoutManager extends LinearLayoutManager, so grid and list layouts both report
            // a position here.
            if (layoutManager instanceof LinearLayoutManager) {
                pos = ((LinearLayoutManager)layoutManager).findFirstVisibleItemPosition();
            }
        }
        return pos;
    }

    private void doSetScrollPos(int pos) {
        DefaultLogger.d(TAG, "setScrollPos - pos=" + pos);

        if (mListView != null && pos >= 0) {
            mListView.scrollToPosition(pos);
            // Posts SCROLL after the jump so focus subscribers learn that the list moved.
            VideoEventBus.get().post(new VideoFocusEvent(VideoFocusEvent.EventType.SCROLL));
        }
    }

    /**
     * @param event different video update events (edited, deleted, liked etc..)
     */
    @SuppressWarnings("unused")
    @Subscribe
    public void onVideoUpdate(VideoUpdateEvent event) {
        DefaultLogger.d(TAG, "OnVideoUpdate called");
        if(mAdapter != null) {
            // DELETED needs a non-null event.video. Types other than DELETED and UPDATED are
            // ignored here.
            if (event.type ==  VideoUpdateEvent.EventType.DELETED) {
                mAdapter.removeItemById(event.video.getId());
            }
            else if (event.type ==  VideoUpdateEvent.EventType.UPDATED) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            // only post a scroll event if the scroll offset changed by more than 50 since the last posted one
            int offset = recyclerView.computeVerticalScrollOffset();
            // Throttles SCROLL events: with the last post at offset 100, a move to 140 posts
            // nothing, while a move to 160 posts and becomes the new reference.
            if (lastScrollEventPos < 0 || Math.abs(offset - lastScrollEventPos) > 50) {
                VideoEventBus.get().post(new VideoFocusEvent(VideoFocusEvent.EventType.SCROLL));
                lastScrollEventPos = offset;
            }
        }

    };

    @Subscribe
    public void onStickyCardEvent(StickyCardEvent event) {
        // REMOVE drops the item that has the sticky card's id. Other sticky card types are
        // ignored.
        if(mAdapter != null && event.type ==  StickyCardEvent.EventType.REMOVE) {
            mAdapter.removeItemById(event.id);
        }
    }
}
