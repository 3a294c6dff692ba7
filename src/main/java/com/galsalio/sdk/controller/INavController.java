/*
 * Declares how the app builds Intents for its destinations from a calling Activity, leaving to the
 * implementer which screen each one opens. Most methods only return an Intent for the caller to
 * start.
 */
package com.galsalio.sdk.controller;

import android.app.Activity;
import android.content.Intent;

import com.galsalio.sdk.models.job.JobCreator;

/**
 * Load intents for various navigable destinations - VideoList, Follows, create, etc
 */
public interface INavController {
    Intent getHomeIntent(Activity fromActivity);
    Intent getVideoSearchIntent(Activity fromActivity, String searchQuery);

    Intent getLogInActivityIntent(Activity fromActivity);

    Intent getInfoIntent(Activity fromActivity);

    Intent getUserChatIntent(Activity fromActivity);

    Intent getVideoDetailIntent(Activity fromActivity, String videoID, int commentId, boolean play);

    Intent getVideoPublishIntent(Activity fromActivity, String videoID);

    /**
     * Unlike the getters, this acts directly on a menu item id and returns nothing.
     */
    void handleMenuItem(Activity activity, int id);

    Intent getInviteToChatIntent(Activity fromActivity);

    Intent getFollowDetailIntent(Activity fromActivity);

    Intent getUserNotificationsIntent(Activity fromActivity);

    Intent getUserSearchIntent(Activity fromActivity);

    Intent getUserSettingsIntent(Activity fromActivity);

    Intent getUserProfileIntent(Activity fromActivity);

    Intent getFindUserIntent(Activity fromActivity);

    Intent getInviteFriendsIntent(Activity fromActivity);

    Intent getFacebookInvite(Activity fromActivity);

    /**
     * Takes an already built Intent and returns nothing, so how it is delivered is left to the
     * implementer.
     */
    void deliverResult(Activity fromActivity, Intent intent);

    /**
     * Besides the JobCreator, creatorMode and showCongrats are passed through for the implementer
     * to interpret.
     */
    Intent getCreatorIntent(Activity fromActivity, JobCreator jobCreator, int creatorMode, boolean showCongrats);

    Intent getStoryPickerIntent(Activity fromActivity);

    Intent getVotingIntent(Activity fromActivity);

    Intent getShopDetailIntent(Activity activity, int shopId, int itemId);

    Intent getExternalAdActivity(Activity fromActivity);
}
