/*
 * Hosts the video search screen, where typed tags become a list of matching videos. onCreateView
 * builds the list's layout, network API, tag loader and SearchVideoListAdapter, and starts the
 * adapter with an empty query in the configured locale's language. startQuery logs a search event
 * for tracking, keeps only the tags that pass validation, and sends them to that adapter.
 * startQuery, cacheIDsList and setCachedIDsList use fields set in onCreateView, so they need it to
 * have run past the GalsalioContext check first.
 */
package com.galsalio.sdk.ui.video;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsalio.sdk.R;
import com.galsalio.sdk.content.VideoRestAPI;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.ui.video.adapters.BaseVideoListAdapter;
import com.galsalio.sdk.ui.video.adapters.SearchVideoListAdapter;
import com.galsalio.sdk.ui.video.controllers.VideoListItemInterface;
import com.galsalio.sdk.utils.UIUtils;
import com.galsalio.sdk.video.VideoTagLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Video search fragment
 *
 */
public class VideoSearchFragment extends AbstractVideoListFragment {
	public static final String TAG = "Galsalio.VideoSearchFragment";

	private VideoRestAPI restAPI;
	private RecyclerView listView;
	private SearchVideoListAdapter videoAdapter;
	private VideoTagLoader tagLoader;

	private List<BaseVideoListAdapter> mAdapterList = new ArrayList<BaseVideoListAdapter>();

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		Context context = getActivity();

		Log.i(TAG, "onCreateView");

		final View rootView = inflater.inflate(R.layout.fragment_video_search, container, false);

		// Without an initialized GalsalioContext the bare layout is returned and every field stays
		// null. getViewById then returns null, and onDestroy skips removing the listener.
		if(!GalsalioContext.isInitialized()) {
			Log.e(TAG,"GalsalioContext not initialized!!");
			return rootView;
		}

		listView = (RecyclerView) rootView.findViewById(R.id.list_view);

        RecyclerView.LayoutManager layoutManager;

        // one column per 360dp of screen width
        int nCols = UIUtils.getScreenWidthDp(context) / 360;
        // Integer division gives 0 below 360dp, so a 320dp phone is clamped to 1 column, while an
        // 800dp tablet gets 800/360 = 2.
        if (nCols < 1) {
            nCols = 1;
        }

        // A grid is used only for two or more columns; a single column uses a plain vertical list.
        if (nCols > 1) {
            layoutManager = new GridLayoutManager(context, nCols, LinearLayoutManager.VERTICAL, false);
        } else {
            layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        }

		listView.setLayoutManager(layoutManager);
        // scrollListener comes from the parent class and is removed again in onDestroy.
        listView.addOnScrollListener(scrollListener);

		restAPI = new VideoRestAPI(GalsalioContext.config().generateNetworkConfig());
		tagLoader = new VideoTagLoader(getActivity());

		videoAdapter = new SearchVideoListAdapter(context, this);

		videoAdapter.setEmptyView(rootView.findViewById(R.id.search_empty));
		videoAdapter.setLoadingView(rootView.findViewById(R.id.loading_bar));
		videoAdapter.setLoadingFailedView(rootView.findViewById(R.id.loading_failed));

		// The empty string starts the adapter with no query; only the language code of the
		// configured locale is passed, such as "en".
		videoAdapter.init(restAPI, "", GalsalioContext.config().getLocale().getLanguage());

		listView.setAdapter(videoAdapter);


		// Clearing first keeps one entry when the view is recreated, so getAdapters always reports
		// just this adapter.
		mAdapterList.clear();
		mAdapterList.add(videoAdapter);

		return rootView;
	}

	@Override
	public void onServiceConnected() {
		// init called in onCreateView
	}

	@Override
	public void onDestroy() {
        if (listView != null) {
            listView.removeOnScrollListener(scrollListener);
        }

		super.onDestroy();
	}


	public boolean startQuery(String query) {
		// The tracking event is built from every tag in the raw query before validation, so
		// queries with no valid tag are tracked too.
		AdjustEvent adjustEvent = AdjustEvent.SEARCH(tagLoader.getTagsAsList(query));
		GalsalioContext.tracker().trackAdjust(adjustEvent);

		List<String> validTagsList = tagLoader.validateTags(query);
		boolean ret = true;
		// With no valid tag, the adapter's ID list is emptied and the empty tag list is still
		// submitted; the false return tells the caller nothing valid was searched.
		if (validTagsList.size() == 0) {
			ret = false;
			videoAdapter.setEmptyIDsList();
		}
		videoAdapter.submitQuery(validTagsList);
		return ret;
	}

	@Override
	public VideoListItemInterface getViewById(String videoId) {
		return videoAdapter == null ? null : videoAdapter.getItemViewById(videoId);
	}

	@Override
	public List<BaseVideoListAdapter> getAdapters() {
		return mAdapterList;
	}

	/**
	 * Returns the adapter's cached result IDs so the caller can save them and later restore them
	 * through setCachedIDsList.
	 */
	public List<String> cacheIDsList(){
		return videoAdapter.getCacheIDsList();
	}

	public void setCachedIDsList(List<String> cashedList){
		videoAdapter.setCachedIDList(cashedList);
	}
}
