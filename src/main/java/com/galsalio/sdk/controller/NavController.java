package com.galsalio.sdk.controller;

import android.app.Activity;
import android.content.Intent;

import com.galsalio.sdk.models.job.JobCreator;

/**
 * Controller that exposes navigation to Activity's.
 *
 */
public interface NavController {

    /**
     * Intent to launch the carousel.
     */
    Intent getCarouselIntent(final Activity activity);

    /**
     * Handle a menu item request from the menu render/controller.
     *
     * Navigates to any activities that should be opened from the selection of the menu item.
     */
    void handleMenuItem(final Activity activity, final int menuItemId);

    /**
     * Intent to view follow details.
     */
    Intent getFollowDetailIntent(final Activity activity);

    /**
     * Intent to view the info screen.
     */
    Intent getInfoIntent(final Activity activity);

    Intent getCreatorIntent(Activity activity, JobCreator jobCreator, int jobId, boolean isSelfie);

    Intent getCreatorIntent(Activity activity, JobCreator jobCreator, int jobId, boolean isSelfie,
                            boolean shouldFinish);

    void deliverResult(Activity activity, Intent targetIntent);

    Intent getVideoPublishIntent(Activity activity, String mediaFilePath);

    Intent getVideoSearchIntent(Activity activity, String hashTag);

    Intent getVideoDetailIntent(Activity activity, String videoId, int position, boolean popToRoot);

    Intent getVideoListIntent(Activity activity);

    Intent getUserProfileIntent(Activity activity);

    Intent getShopIntent(Activity activity);

    Intent getShopIntent(Activity activity, int shopId);

    Intent getShopDetailIntent(Activity activity, int shopId, int itemId);

    Intent getStoryPickerIntent(Activity activity);

    Intent getShopSettingsIntent(Activity activity);
}
