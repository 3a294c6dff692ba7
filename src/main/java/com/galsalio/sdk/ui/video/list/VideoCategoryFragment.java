/*
 * Shows the videos of one server category as a swipe-to-refresh list. newInstance stores the
 * category's id, string id and publish flag in the fragment arguments, and onCreateView builds a
 * ServerVideoListAdapter with its loading, failure and swipe views. onStart hands the adapter the
 * REST client and the category values, and onStop undoes this with deinit. When the fragment
 * becomes visible, a screen view is tracked under the adapter's category string.
 */
package com.galsalio.sdk.ui.video.list;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Subscribe;
import com.galsalio.sdk.R;
import com.galsalio.sdk.content.VideoRestAPI;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.video.VideoCategory;
import com.galsalio.sdk.tracker.TrackingInfo;
import com.galsalio.sdk.ui.video.adapters.ServerVideoListAdapter;
import com.galsalio.sdk.ui.video.events.StickyCardEvent;
import com.galsalio.sdk.ui.video.events.VideoUpdateEvent;
import com.galsalio.sdk.utils.UIUtils;

public class VideoCategoryFragment extends AbstractVideoListFragment {

    public static final String TAG = DefaultLogger
            .makeLogTag(VideoCategoryFragment.class);
    private ServerVideoListAdapter mAdapter;
    private VideoRestAPI mRestApi;

    public static VideoCategoryFragment newInstance(VideoCategory vcat) {

        VideoCategoryFragment fragment = new VideoCategoryFragment();
        fragment.setCategory(vcat);
        return fragment;
    }

    /**
     * The category is held in arguments rather than fields because Android restores a fragment's
     * arguments when it re-creates the fragment; the three getters below read them back.
     */
    private void setCategory(VideoCategory vcat) {
        Bundle args = new Bundle();
        args.putString("categoryId", vcat.id);
        args.putString("catStringID", vcat.catIdString);
        args.putBoolean("allowPublish", vcat.allowPublish);
        setArguments(args);
    }

    private String getCategoryId() {
        return getArguments().getString("categoryId");
    }

    private boolean isCategoryPublishAllowed() {
        return getArguments().getBoolean("allowPublish");
    }

    private String getCatIdString() {
        return getArguments().getString("catStringID");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_video_list_swipe, container, false);
        RecyclerView listView = (RecyclerView) rootView.findViewById(R.id.list_view);
        SwipeRefreshLayout swipeRefreshLayout=(SwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh);

        // Without an initialized context mAdapter and mRestApi stay null, which onStart, onStop
        // and setUserVisibleHint guard against.
        if (!GalsalioContext.isInitialized()) return rootView;

        View loadingView = rootView.findViewById(R.id.loading_bar);
        View loadFailedView = rootView.findViewById(R.id.loading_failed);

        mAdapter = new ServerVideoListAdapter(getActivity());
        mAdapter.setLoadingView(loadingView);
        mAdapter.setLoadingFailedView(loadFailedView);
        mAdapter.setSwipeView(swipeRefreshLayout);

        // Load-more footer, fixed at 120dp, converted to pixels for the RecyclerView layout
        // params.
        View progressView = inflater.inflate(R.layout.view_loading, null, false);
        progressView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, UIUtils.convertDip2Pixels(getActivity().getApplicationContext(), 120)));

        initListView(listView, mAdapter, progressView);

        mRestApi = new VideoRestAPI(GalsalioContext.config().generateNetworkConfig());

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Sends nothing until the adapter exists and carries a category string.
        if (isVisibleToUser && mAdapter!=null && mAdapter.catStringID!=null)
            GalsalioContext.tracker().sendView(TrackingInfo.Screen.VIDEOLIST.toString(),
                    mAdapter.catStringID);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!GalsalioContext.isInitialized()) {
            return;
        }

        DefaultLogger.d(TAG, "onStart");

        // Sticky cards appear only where publishing is not allowed: allowPublish true gives false,
        // and false gives true.
        boolean showStickyCards = !isCategoryPublishAllowed();

        if(mAdapter != null) {
            mAdapter.init(mRestApi, getCategoryId(), getCatIdString(), showStickyCards);
        }
    }

    @Subscribe
    @Override
    public void onStickyCardEvent(StickyCardEvent stickyCardEvent) {
        super.onStickyCardEvent(stickyCardEvent);
    }

    @Subscribe
    @Override
    public void onVideoUpdate(VideoUpdateEvent vuEvent) {
        super.onVideoUpdate(vuEvent);
    }


    @Override
    public void onStop() {
        super.onStop();

        // Pairs with init in onStart, so the adapter is released whenever the fragment stops.
        if(mAdapter != null)
            mAdapter.deinit();
    }

}
