/*
 * Base fragment for video lists that binds to a download service while started and routes the
 * service's progress, state, completion and error callbacks to the item view with the matching id.
 * Subclasses supply the adapters and the id-to-view lookup. Through the parent interface, this
 * class gives item views a shared options controller, a sharing controller and a focus manager.
 * The bridge and controllers are created in onAttach, so they exist before onStart binds and
 * registers the listener, and onStop removes the listener and unbinds. Share responses go to
 * whichever id listenForShareResponse last recorded.
 */
package com.galsalio.sdk.ui.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;

import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.errors.ErrorMessage;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.models.video.VideoListItem;
import com.galsalio.sdk.service.OnServiceConnectListener;
import com.galsalio.sdk.service.VideoDownloadService;
import com.galsalio.sdk.service.VideoDownloadServiceBridge;
import com.galsalio.sdk.share.ShareApp;
import com.galsalio.sdk.ui.base.BaseFragment;
import com.galsalio.sdk.ui.video.adapters.BaseVideoListAdapter;
import com.galsalio.sdk.ui.video.adapters.SharingController;
import com.galsalio.sdk.ui.video.adapters.VideoFocusManager;
import com.galsalio.sdk.ui.video.adapters.VideoListItemController;
import com.galsalio.sdk.ui.video.controllers.VideoListItemInterface;
import com.galsalio.sdk.ui.video.controllers.VideoListParentInterface;
import com.galsalio.sdk.ui.video.views.VideoListItemView;
import com.galsalio.sdk.utils.NetworkUtils;
import com.galsalio.sdk.video.VideoDownloadState;

import java.util.List;

public abstract class AbstractVideoListFragment extends BaseFragment
    implements OnServiceConnectListener, VideoDownloadService.VideoServiceListener, VideoListParentInterface {

    public static final String TAG = "Galsalio.AbVideoListFragment";

    protected VideoListItemController videoOptionsController;

    /**
     * Tracks which item view is playing and which is sharing; it is paused and resumed with the
     * fragment and told about every scroll through scrollListener.
     */
    protected VideoFocusManager videoFocusManager = new VideoFocusManager();

    /**
     * Written only by listenForShareResponse and read by onShareResponse; it stays null until the
     * first share is recorded.
     */
    protected String sharedVideoId;

    private VideoDownloadServiceBridge serviceBridge;

    private SharingController mainShareController;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host activity to be a FragmentActivity, otherwise attaching throws
        // ClassCastException.
        videoOptionsController = new VideoListItemController((FragmentActivity) activity);
        serviceBridge = new VideoDownloadServiceBridge();
        mainShareController = new SharingController(activity);
    }


    @Override
    public void onStart() {
        super.onStart();
        // The connection result is reported through onServiceConnected, which each subclass
        // implements.
        boolean success = serviceBridge.bindService(getActivity(), this);
        serviceBridge.setListener(this);
        Log.d(TAG, "onStart bindService success = " + success);
    }


    @Override
    public void onPause() {
        super.onPause();

        videoFocusManager.onActivityPause();
    }


    @Override
    public void onResume() {
        super.onResume();

        videoFocusManager.onActivityResume(getActivity());
    }


    @Override
    public void onStop() {
        super.onStop();
        serviceBridge.removeListener(this);
        // Mirrors onStart in reverse, so the next onStart binds and registers afresh.
        serviceBridge.unbindService(getActivity());
    }


    public void onShareResponse(boolean success) {
        // When the shared item is not currently shown, getViewById returns null and the response
        // is dropped.
        VideoListItemInterface item = getViewById(sharedVideoId);
        if(item != null){
            item.onShareResponse(success);
        }
    }


    @Override
    public void onDownloadProgress(String id, int percent) {
        // Progress for items without a visible view is dropped here; a view bound later can ask
        // for it through getDownloadPercent.
        VideoListItemInterface item = getViewById(id);
        if (item != null) {
            item.setDownloadProgress(percent);
        }
    }


    @Override
    public void onDownloadStateChanged(String id, VideoDownloadState.Status status) {
        Log.d(TAG, "onDownloadStateChanged - " + id + " = " + status);

        VideoListItemInterface item = getViewById(id);
        if (item != null) {
            item.setDownloadState(status);
        }
    }

    @Override
    public void onDownloadComplete(String id, String uri) {

        Log.d(TAG, "onDownloadComplete - " + id + " = " + uri);

        // update model with downloaded url
        for (BaseVideoListAdapter adapter : getAdapters()) {
            // The model is updated in every adapter holding this id, so a view rebound later still
            // gets the local uri even if none is visible now.
            VideoListItem item = adapter.getItemById(id);
            if (item != null && item.video != null) {
                item.video.setLocalUriStr(uri);
            }
        }

        // update view that download is complete (and get ready for share via download)
        VideoListItemInterface item = getViewById(id);
        if (item != null) {
            item.setDownloadedLocalUri(uri);

            // Only when the Facebook Messenger share flow is in use does a finished download go
            // straight on into sharing.
            if (GalsalioContext.getInstance()
                    .getReferralTracker()
                    .isUsingShareFlow(ShareApp.FACEBOOK_MESSENGER)) {
                item.onAdaptableShare();
            }
        }
    }


    @Override
    public void onDownloadError(String id, ErrorMessage error) {

        if (getActivity() == null) {
            // the download may fail after the user has left the activity
            return;
        }

        // A missing error is replaced by one chosen from connectivity: with a network it is
        // VIDEO_DOWNLOAD_FAIL, without one START_NO_CONNECTION.
        if (error == null) {
            error = NetworkUtils.isNetworkAvailable(getActivity())
                ? ErrorMessage.VIDEO_DOWNLOAD_FAIL
                : ErrorMessage.START_NO_CONNECTION;
        }

        boolean showDialog = true;

        VideoListItemInterface item = getViewById(id);
        if (item != null) {
            // The item returns true when it displayed the error itself; the dialog appears only
            // when there is no view or the view declined.
            showDialog = !item.showDownloadError(error);
        }

        if (showDialog) {
            AlertDialog.Builder dialog = error.getDialog(getActivity());
            dialog.show();
        }
    }

    @Override
    public FragmentActivity getListActivity() {
        return getActivity();
    }


    @Override
    public VideoDownloadState.Status getDownloadState(String videoId) {
        // Before onAttach creates the bridge, this answers NONE, and getDownloadPercent answers 0.
        return (serviceBridge == null) ? VideoDownloadState.Status.NONE : serviceBridge.getDownloadState(videoId);
    }


    @Override
    public int getDownloadPercent(String videoId) {
        return (serviceBridge == null) ? 0 : serviceBridge.getDownloadPercent(videoId);
    }


    @Override
    public VideoListItemController getController() {
        return videoOptionsController;
    }


    @Override
    public void setPlayingItem(VideoListItemView v) {
        videoFocusManager.setPlayingVideo(v);
    }


    @Override
    public void setFocusedSharingItem(VideoListItemView v) {
        videoFocusManager.setSharingVideo(v);
    }


    @Override
    public void removeItem(String id) {
        // have the video that is being played stop
        videoFocusManager.stopAll();

        // remove the item from every adapter
        for(BaseVideoListAdapter adapter : getAdapters()) {
            adapter.removeItemById(id);
        }
    }


    @Override
    public void listenForShareResponse(String id) {
        // Only one id is kept, so a second call replaces the first before its response arrives.
        sharedVideoId = id;
    }


    @Override
    public SharingController getMainSharingController() {
        return mainShareController;
    }


    @Override
    public abstract void onServiceConnected();


    public abstract List<BaseVideoListAdapter> getAdapters();


    public abstract VideoListItemInterface getViewById(final String id);


    /**
     * Subclasses attach this to their RecyclerViews so the focus manager hears of each scroll.
     */
    protected RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            videoFocusManager.onScroll();
            super.onScrolled(recyclerView, dx, dy);
        }


        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }
    };

}
