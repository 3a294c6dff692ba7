/*
 * Lists the user's saved, unpublished videos through a cursor-backed adapter. The list is loaded
 * in onStart and again whenever a PRIVATE RefreshVideolistEvent arrives on the event bus. The
 * fragment is registered on the bus only between onStart and onStop. Each load queries the content
 * provider in a background AsyncTask and hands the cursor to the adapter on the main thread.
 * Building the adapter and loading both require an initialized GalsalioContext.
 */
package com.galsalio.sdk.ui.video.list;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.GalsalioTable;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.models.job.AssetType;
import com.galsalio.sdk.tracker.TrackingInfo;
import com.galsalio.sdk.ui.video.adapters.CursorVideoListAdapter;
import com.galsalio.sdk.ui.video.events.StickyCardEvent;
import com.galsalio.sdk.ui.video.events.VideoUpdateEvent;
import com.galsalio.sdk.utils.ottoevents.RefreshVideolistEvent;
import com.galsalio.sdk.utils.ottoevents.TabNavigationEvent;

/**
 * Shows the user's saved, unpublished videos from the video table in the DB
 * (videoType == AssetType.USER AND saveState == YES AND publishStatus == 0).
 */
public class PrivateVideosFragment extends AbstractVideoListFragment {
    protected final static String TAG = DefaultLogger.makeLogTag(PrivateVideosFragment.class);
    private Activity mActivity;

    /**
     * Taken from the host activity's intent and passed to the adapter with every cursor update.
     */
    private String mAutoPlayVideoId;
    private CursorVideoListAdapter mAdapter;

    public static PrivateVideosFragment newInstance() {
        PrivateVideosFragment fragment = new PrivateVideosFragment();
        return fragment;
    }

    public PrivateVideosFragment() {

    }

    /**
     * The view is only tracked once mAdapter exists, which means onCreateView ran with an
     * initialized GalsalioContext.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser && mAdapter != null) {
            GalsalioContext.tracker().sendView(TrackingInfo.Screen.VIDEOLIST.toString(), "private");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video_list, container, false);

        RecyclerView listView = (RecyclerView) rootView.findViewById(R.id.list_view);

        // Without an initialized GalsalioContext the list gets no adapter or empty view, and onStart
        // skips loading too.
        if (GalsalioContext.isInitialized()) {
            // empty view will be this inflated from a Viewstub:
            ViewStub loginViewStub = (ViewStub) rootView.findViewById(R.id.login_view);
            View emptyView = loginViewStub.inflate();

            TextView loginText = (TextView) emptyView.findViewById(R.id.login_msg);

            TextView loginSubText = (TextView) emptyView.findViewById(R.id.login_msg_subtitle);

            Button login = (Button) emptyView.findViewById(R.id.login_btn);

            loginText.setText(R.string.create_now_card_title);
            loginSubText.setText(R.string.create_now_card_text);
            login.setText(R.string.create_now_card_action_button);
            // Uses mActivity, which onAttach sets before onCreateView runs.
            login.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mActivity, R.drawable.tab_add), null, null, null);
            login.setCompoundDrawablePadding(10);
            login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Instead of opening a screen directly, posts a navigation event for tab index
                    // 2 on the shared bus and lets a subscriber switch tabs.
                    GalsalioContext.getInstance().getBusInstance().post(new TabNavigationEvent(2));
                }
            });

            View loadingView = rootView.findViewById(R.id.loading_bar);
            View loadFailedView = rootView.findViewById(R.id.loading_failed);

            // The adapter itself decides when to show the empty, loading and failed views it is
            // given here.
            mAdapter = new CursorVideoListAdapter(getActivity());
            mAdapter.setEmptyView(emptyView);
            mAdapter.setLoadingView(loadingView);
            mAdapter.setLoadingFailedView(loadFailedView);

            initListView(listView, mAdapter);

            if (mActivity != null) {
                Intent intent = mActivity.getIntent();
                if (intent != null) {
                    mAutoPlayVideoId = intent.getStringExtra("EXTRA_AUTO_PLAY_VIDEO");
                }
            }
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (GalsalioContext.isInitialized()) {
            DefaultLogger.d(TAG, "onStart");

            // Reloading on every start refreshes the list whenever the fragment becomes visible
            // again, after onStop has deinitialized the adapter.
            loadPrivateVideos();

            try {
                // Registration errors are logged and not rethrown, so onStart still completes.
                GalsalioContext.getInstance().getBusInstance().register(this);
            } catch (NullPointerException | IllegalArgumentException npe) {
                DefaultLogger.e(TAG, npe);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            // Runs even when onStart skipped registration. In that case the unregister error is
            // caught and logged.
            GalsalioContext.getInstance().getBusInstance().unregister(this);
        } catch (NullPointerException | IllegalArgumentException npe) {
            DefaultLogger.e(TAG, npe);
        }


        if (mAdapter != null) {
            mAdapter.deinit();
        }
    }


    /**
     * Load private saved videos (NOT published, not local)
     */
    protected void loadPrivateVideos() {
        if (mActivity != null) {
            Uri videosUri = GalsalioTable.Video.getContentUri(getActivity());
            if (videosUri != null) {
                // Runs on the thread pool instead of the serial default executor. Overlapping
                // loads may finish in any order, and each result replaces the adapter's cursor.
                new CursorLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videosUri);
            }
        }
    }

    @Override
    @Subscribe
    public void onStickyCardEvent(StickyCardEvent event) {
        super.onStickyCardEvent(event);
    }

    @Override
    @Subscribe
    public void onVideoUpdate(VideoUpdateEvent event) {
        super.onVideoUpdate(event);
    }


    @Subscribe
    public void onVideoCreated(RefreshVideolistEvent event) {
        // Refresh events for other categories are ignored.
        if (event.getType().equals(RefreshVideolistEvent.VideolistCategory.PRIVATE)) {
            loadPrivateVideos();
        }
    }


    /**
     * Queries to DB happens off the UI thread
     */
    private class CursorLoadTask extends AsyncTask<Uri, Void, Cursor> {

        @Override
        protected Cursor doInBackground(Uri... params) {
            Uri videosUri = params[0];
            // Copied to a local because onDetach can null the field on the main thread while this
            // runs in the background.
            Activity activity = mActivity;
            if (activity == null) {
                return null;
            }
            ContentResolver provider = activity.getContentResolver();
            Cursor cursor = null;

            // Common selection
            StringBuilder selectionBuilder = new StringBuilder("");

            // SELECT USER VIDEOS (NOT local)
            selectionBuilder.append("videoType = ?");
            selectionBuilder.append(" AND ");
            // SELECT ONLY SAVED VIDEOS THAT ARE NOT PUBLISHED:
            selectionBuilder.append("saveState = ?");
            selectionBuilder.append(" AND ");
            selectionBuilder.append("publishStatus = ?");
            // Binds the selection "videoType = ? AND saveState = ? AND publishStatus = ?" to USER,
            // YES and "0", so only saved user videos with publish status 0 match, sorted newest
            // date first.
            String[] selectionArgs = {AssetType.USER.name(), VideoData.SaveState.YES.name(),
                    Integer.toString(0)};

            try {
                cursor = provider.query(videosUri, GalsalioTable.Video.getTable().getProjection(), selectionBuilder.toString(), selectionArgs, "date DESC");
            } catch (SQLiteException ex) {
                // On a database error the task returns a null cursor, and onPostExecute then
                // leaves the adapter untouched.
                ex.printStackTrace();
            }

            return cursor;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            if (mAdapter != null && cursor != null) {
                mAdapter.updateCursor(cursor, mAutoPlayVideoId);
                // The cursor is closed right after being handed to the adapter.
                cursor.close();
            }
            // Called even when no cursor was loaded.
            scrollToVideo();
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared after super.onDetach. Background tasks that read it afterwards return null and
        // load nothing.
        mActivity = null;
    }

}
