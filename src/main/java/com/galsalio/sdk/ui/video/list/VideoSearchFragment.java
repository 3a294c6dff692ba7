/*
 * Runs a tag search over videos, optionally within the category named in the host activity's
 * intent, and shows the hits through a SearchVideoListAdapter. Callers hand tags to startQuery. A
 * query that arrives while the fragment is not resumed is held in mPendingQuery and submitted by
 * onResume. The adapter's cached id list can be read and restored through two pass-through
 * methods.
 */
package com.galsalio.sdk.ui.video.list;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsalio.sdk.R;
import com.galsalio.sdk.content.VideoRestAPI;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.ui.video.adapters.SearchVideoListAdapter;
import com.galsalio.sdk.utils.UIUtils;

import java.util.List;

public class VideoSearchFragment extends AbstractVideoListFragment {

    public static final String TAG = DefaultLogger
            .makeLogTag(VideoSearchFragment.class);

    private SearchVideoListAdapter mSearchAdapter;
    /**
     * Latest tags waiting for onResume; a newer startQuery call replaces them, and doSubmitQuery
     * or an empty query clears them.
     */
    private List<String> mPendingQuery;
    /**
     * True between onResume and onPause; set first in onResume, before the initialized check.
     */
    private boolean mIsResumed;
    private String mCategoryStringId;

    public VideoSearchFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_video_search,
                container, false);

        RecyclerView listView = (RecyclerView) rootView.findViewById(R.id.list_view);

        if (!GalsalioContext.isInitialized())
            return rootView;

        mSearchAdapter = new SearchVideoListAdapter(getActivity());
        mSearchAdapter.setEmptyView(rootView.findViewById(R.id.search_empty));
        mSearchAdapter.setLoadingView(rootView.findViewById(R.id.loading_bar));
        mSearchAdapter.setLoadingFailedView(rootView.findViewById(R.id.loading_failed));
        VideoRestAPI restAPI = new VideoRestAPI(GalsalioContext.config().generateNetworkConfig());

        // Both category values come from the host activity's intent; the string id is kept because
        // every submitted query carries it.
        String categoryId = getActivity().getIntent().getStringExtra("categoryId");
        mCategoryStringId=getActivity().getIntent().getStringExtra("categoryStringId");

        DefaultLogger.d(TAG, "oncreateView categoryId" +"="+ categoryId);

        mSearchAdapter.init(restAPI, categoryId);

        View progressView = inflater.inflate(R.layout.view_loading, null, false);
        progressView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, UIUtils.convertDip2Pixels(getActivity().getApplicationContext(), 120)));

        initListView(listView, mSearchAdapter, progressView);

        return rootView;
    }

    @Override
    public void onResume() {

        mIsResumed = true;

        if (!GalsalioContext.isInitialized()) {
            super.onResume();
            return;
        }

        // Re-attaches the search adapter to the list on each resume, then flushes any query that
        // came in while paused.
        this.getmListView().setAdapter(mSearchAdapter);

        if (mPendingQuery != null)
            doSubmitQuery(mPendingQuery);

        super.onResume();
    }

    @Override
    public void onPause() {
        mIsResumed = false;
        super.onPause();
    }

    public boolean startQuery(List<String> tags) {

        // The return value reports only whether tags were given, and the tracker event is sent
        // even for an empty list; for example, tags ["a","b"] are logged as "a,b".
        boolean submit = tags.size() > 0 ? true : false;

        String tagStr = TextUtils.join(",", tags);
        DefaultLogger.d(TAG, "tags=" + tagStr);

        GalsalioContext.tracker().trackAdjust(AdjustEvent.SEARCH(tagStr));

        // Empty tags clear the pending query and the results; a resumed fragment submits at once,
        // and otherwise the query waits for onResume.
        if (tags.size() == 0) {
            mPendingQuery = null;
            mSearchAdapter.setEmptyIDsList();
        } else if (mIsResumed) {
            doSubmitQuery(tags);

        } else {
            mPendingQuery = tags;
        }

        return submit;
    }

    private void doSubmitQuery(List<String> tags) {
        // Cleared before submitting, so onResume does not send the same query a second time.
        mPendingQuery = null;
        mSearchAdapter.submitQuery(tags,mCategoryStringId);
    }

    public List<String> cacheIDsList() {
        return mSearchAdapter.getCacheIDsList();
    }

    /**
     * Ignored until onCreateView has built the adapter.
     */
    public void setCachedIDsList(List<String> cashedList) {
        if (mSearchAdapter != null)
            mSearchAdapter.setCachedIDList(cashedList);
    }
}
