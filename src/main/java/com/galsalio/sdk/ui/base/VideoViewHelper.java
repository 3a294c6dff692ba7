/*
 * Adds and removes a PreviewVideoView in a FrameLayout without using a fragment. Adding inflates
 * the default layout, initializes the view and drives its controller through onCreate, onStart and
 * onResume. Removing calls onPause, onStop and onDestroy in that reverse order.
 */
package com.galsalio.sdk.ui.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.galsalio.sdk.R;
import com.galsalio.sdk.controller.IVideoController;

public class VideoViewHelper {

    /**
     * The view is attached before init(), so its children can be looked up by id.
     */
    public static PreviewVideoView addVideoViewToHolder(FrameLayout videoHolder, Context activityContext) {
        final PreviewVideoView videoView = (PreviewVideoView) LayoutInflater.from(activityContext)
                .inflate(R.layout.fragment_preview_video, videoHolder, false);
        videoHolder.addView(videoView);

        // set up the view and its video controller
        videoView.init(activityContext);
        final IVideoController videoController = videoView.getController();

        videoController.onCreate();
        videoController.onStart();
        videoController.onResume();

        return videoView;
    }

    /**
     * removeAllViews() clears every child of the holder, not only this view. Nothing happens when
     * previewVideoView is null.
     */
    public static void removeVideoViewFromHolder(FrameLayout videoHolder, PreviewVideoView previewVideoView) {
        if (previewVideoView != null) {
            videoHolder.removeAllViews();
            final IVideoController controller = previewVideoView.getController();
            if (controller != null) {
                controller.onPause();
                controller.onStop();
                controller.onDestroy();
            }
        }
    }
}
