/*
 * Builds the Intents that open each screen of the app, and handles side-menu picks and result
 * delivery, by implementing the SDK's navigation interface. Most builders make an explicit Intent
 * for one activity. They add FLAG_ACTIVITY_REORDER_TO_FRONT so that an activity already in the
 * task is brought forward instead of stacked again, and they pass the Intent through
 * addMaterialTransitionFlag. Callers start the returned Intent themselves, except in
 * handleMenuItem, which picks a builder or a SideNavFunctionality helper by menu position and
 * launches the result with a transition. getCreatorIntent is the one builder with a side effect: a
 * clone rewrites the creator source of the shared job in GalsalioContext.
 */
package com.galsalio.zoobecam.config;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;

import com.galsalio.sdk.config.GalsalioConstants;
import com.galsalio.sdk.controller.INavController;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.GalsalioTable;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.menu.DLActivityConfiguration;
import com.galsalio.sdk.models.job.JobCreator;
import com.galsalio.sdk.share.ShareApp;
import com.galsalio.sdk.tabnav.HomeActivity;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.ui.ads.InterstitialAdActivity;
import com.galsalio.sdk.ui.base.SideNavFunctionality;
import com.galsalio.sdk.ui.chat.views.ChatUserActivity;
import com.galsalio.sdk.ui.chat.views.InviteToChatActivity;
import com.galsalio.sdk.ui.chat.views.StoryPickerActivity;
import com.galsalio.sdk.ui.creator.defaultCreator.CreatorActivity;
import com.galsalio.sdk.ui.intro.TutorialActivity;
import com.galsalio.sdk.ui.profiles.FollowDetailActivity;
import com.galsalio.sdk.ui.profiles.InviteFriendsActivity;
import com.galsalio.sdk.ui.profiles.UserMainLogInActivity;
import com.galsalio.sdk.ui.profiles.UserNotificationsActivity;
import com.galsalio.sdk.ui.profiles.UserProfileActivity;
import com.galsalio.sdk.ui.profiles.UserSearchActivity;
import com.galsalio.sdk.ui.search.InviteUserActivity;
import com.galsalio.sdk.ui.settings.UserSettingsActivity;
import com.galsalio.sdk.ui.shop.BundleDetailActivity;
import com.galsalio.sdk.ui.shop.VotingActivity;
import com.galsalio.sdk.ui.video.InviteFacebookActivity;
import com.galsalio.sdk.ui.video.VideoDetailActivity;
import com.galsalio.sdk.ui.video.VideoPublishActivity;
import com.galsalio.sdk.ui.video.VideoSearchActivity;
import com.galsalio.sdk.utils.MaterialAnimations;

public class GalsalioNavController implements INavController {
    /**
     * Helper for menu entries that open outside links, invite friends or use the ITEM_GOO action;
     * one instance serves every handleMenuItem call on this controller.
     */
    SideNavFunctionality navFunctionality = new SideNavFunctionality();

    /**
     * Picks the start tab and whether to animate from the story. Example: a non-clone creator
     * whose story isMouth() opens on START_TAB_OPEN_CAMERA and gets no transition flag. A clone of
     * the same story fails the !useAsClone test, so it opens on START_TAB_NONE and does get the
     * flag.
     */
    @Override
    public Intent getCreatorIntent(Activity act, JobCreator creator, int originActivity, boolean useAsClone) {
        Intent i = new Intent(act, CreatorActivity.class);

        int startTab = CreatorActivity.START_TAB_NONE;

        // Each null check guards the getStory() call after it. A null creator or story falls
        // through to START_TAB_NONE.
        if( (creator != null) && (creator.getStory() != null) && (creator.getStory().isMouth() || creator.getStory().nodeAnimation) && !useAsClone) {
            // animated story that is not cloned: open on the second tab
            startTab = CreatorActivity.START_TAB_OPEN_CAMERA;
        }
        else {
            // The transition options are added only when the creator does not open on the camera
            // tab, including every clone and every null creator or story.
            addMaterialTransitionFlag(i);
        }

        if(useAsClone){
            // This changes the shared job in GalsalioContext, not the intent, so it takes effect even
            // if the intent is never started. The source name is lower-cased, so CLONE is stored
            // as "clone".
            GalsalioContext.getInstance().getJob().setCreator(GalsalioConstants.CreationSource.CLONE.name().toLowerCase());
        }

        // These keys are plain strings shared with the receiving activity, so renaming one here
        // must be matched where it is read.
        i.putExtra("START_TAB",startTab);
        i.putExtra("EXTRA_FLOW_ORIGIN_ACTIVITY", originActivity);
        // An already running creator is brought forward with its state instead of a second copy
        // being started.
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return i;
    }

    @Override
    public Intent getShopDetailIntent(Activity act, int bundleId, int mode) {
        Intent i = new Intent(act, BundleDetailActivity.class);
        i.putExtra("bundle_id", bundleId);
        i.putExtra("mode", mode);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        addMaterialTransitionFlag(i);

        return i;
    }

    @Override
    public Intent getInfoIntent(Activity act) {
        Intent i = new Intent(act, TutorialActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        addMaterialTransitionFlag(i);

        return i;
    }

    /**
     * The action and data tell the detail screen where the video comes from. A null id gets
     * ACTION_VIEW_JOB and no data Uri. Any other id gets ACTION_VIEW_VIDEO_FROM_DATABASE and a Uri
     * built from that id. In both cases the id is also put under the JOB_ID extra.
     */
    @Override
    public Intent getVideoDetailIntent(Activity act, String videoId, int originActivityId, boolean dialogMode) {
        Intent i = null;
        if (dialogMode) {
            i = new Intent(act, VideoDetailActivity.class);
        }
        else {
            i = new Intent(act, VideoDetailActivity.class);
        }

        i.putExtra("com.galsalio.intent.extra.JOB_ID", videoId);
        i.putExtra("EXTRA_FLOW_ORIGIN_ACTIVITY", originActivityId);

        addMaterialTransitionFlag(i);

        if( videoId == null) {
            i.setAction("com.galsalio.zoobecam.ACTION_VIEW_JOB");
        }
        else {
            i.setAction("com.galsalio.zoobecam.ACTION_VIEW_VIDEO_FROM_DATABASE");
            // The Uri is built from the id with the calling activity as context and set as the
            // Intent's data, next to the extra.
            Uri videoUri = GalsalioTable.Video.buildVideoUri(videoId, act);
            i.setData(videoUri);

        }
        return i;
    }

    /**
     * Unlike getVideoDetailIntent there is no null branch, so the database action and Uri are
     * always set from videoId. No reorder flag or transition options are added.
     */
    @Override
    public Intent getVideoPublishIntent(Activity act, String videoId) {
        Intent i = new Intent(act, VideoPublishActivity.class);
        i.putExtra("com.galsalio.intent.extra.JOB_ID", videoId);
        i.setAction("com.galsalio.zoobecam.ACTION_VIEW_VIDEO_FROM_DATABASE");
        Uri videoUri = GalsalioTable.Video.buildVideoUri(videoId, act);
        i.setData(videoUri);
        return i;
    }

    @Override
    public Intent getUserProfileIntent(Activity actCaller) {
        Intent i = new Intent(actCaller, UserProfileActivity.class);
        addMaterialTransitionFlag(i);
        return i;
    }

    @Override
    public Intent getLogInActivityIntent(Activity actCaller) {
        Intent i = new Intent(actCaller, UserMainLogInActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        addMaterialTransitionFlag(i);
        return i;
    }

    @Override
    public Intent getFollowDetailIntent(Activity actCaller) {
        Intent i = new Intent(actCaller, FollowDetailActivity.class);
        addMaterialTransitionFlag(i);
        return i;
    }

    /**
     * The word is sent the way Android's own search dialog delivers a query: ACTION_SEARCH, with
     * the text under SearchManager.QUERY.
     */
    @Override
    public Intent getVideoSearchIntent(Activity act, String word) {
        Intent i = new Intent(act, VideoSearchActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        addMaterialTransitionFlag(i);

        i.setAction(Intent.ACTION_SEARCH);
        i.putExtra(SearchManager.QUERY, word);

        return i;
    }

    @Override
    public Intent getFindUserIntent(Activity act) {
        Intent i = new Intent(act, InviteUserActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        addMaterialTransitionFlag(i);

        return i;
    }

    @Override
    public Intent getUserSearchIntent(Activity act) {
        Intent i = new Intent(act, UserSearchActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        addMaterialTransitionFlag(i);

        return i;
    }

    @Override
    public Intent getFacebookInvite(Activity act) {
        Intent i = new Intent(act, InviteFacebookActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        addMaterialTransitionFlag(i);

        return i;
    }

    @Override
    public Intent getHomeIntent(Activity act) {
        Intent i = new Intent(act, HomeActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        addMaterialTransitionFlag(i);

        return i;
    }

    @Override
    public Intent getInviteFriendsIntent(Activity act) {
        Intent i = new Intent(act, InviteFriendsActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        addMaterialTransitionFlag(i);

        return i;
    }

    @Override
    public Intent getUserSettingsIntent(Activity act) {
        Intent i = new Intent(act, UserSettingsActivity.class);

        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        addMaterialTransitionFlag(i);

        return i;
    }

    @Override
    public Intent getUserChatIntent(Activity act) {
        Intent i = new Intent(act, ChatUserActivity.class);

        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        addMaterialTransitionFlag(i);

        return i;
    }

    @Override
    public Intent getStoryPickerIntent(Activity act) {
        Intent i = new Intent(act, StoryPickerActivity.class);

        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        addMaterialTransitionFlag(i);

        return i;
    }

    @Override
    public Intent getInviteToChatIntent(Activity act) {
        Intent i = new Intent(act, InviteToChatActivity.class);

        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        addMaterialTransitionFlag(i);

        return i;
    }

    @Override
    public Intent getUserNotificationsIntent(Activity act) {
        Intent i = new Intent(act, UserNotificationsActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        addMaterialTransitionFlag(i);
        return i;
    }

    @Override
    public Intent getVotingIntent(Activity act) {
        Intent i = new Intent(act, VotingActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        addMaterialTransitionFlag(i);
        return i;
    }


    @Override
    public Intent getExternalAdActivity(Activity act) {
        Intent i = new Intent(act, InterstitialAdActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        addMaterialTransitionFlag(i);
        return i;
    }

    /**
     * At most one Intent is launched per call, after the branches run. Branches that act directly,
     * such as invite, ITEM_GOO and android.R.id.home, leave intentToLaunch null, so nothing more
     * is started here.
     */
    @Override
    public void handleMenuItem(final  Activity act, int position) {
        // click on items here
        Intent intentToLaunch = null;

        // This check sits outside the else-if chain below; its intent is kept unless a later
        // branch also matches and replaces it.
        if (position == DLActivityConfiguration.ITEM_LOGIN) { intentToLaunch = getUserProfileIntent(act);}

        if (position == DLActivityConfiguration.ITEM_FB) { intentToLaunch =  navFunctionality.openUrl(act, DLActivityConfiguration.fb);}
        else if (position == DLActivityConfiguration.ITEM_INVITE) {
            navFunctionality.inviteFriends(act);
            // The invite is reported to the tracker as a Facebook app invite.
            GalsalioContext.tracker().trackAdjust(AdjustEvent.NAV_APP_INVITE(ShareApp.FACEBOOK));
        }
        else if (position == DLActivityConfiguration.ITEM_TW) { intentToLaunch =  navFunctionality.openUrl(act, DLActivityConfiguration.tw);}
        else if (position == DLActivityConfiguration.ITEM_RATE) { intentToLaunch =  navFunctionality.openUrl(act, DLActivityConfiguration.rate);}
        else if (position == DLActivityConfiguration.ITEM_YT) { intentToLaunch =  navFunctionality.openUrl(act, DLActivityConfiguration.yt);}
        else if (position == DLActivityConfiguration.ITEM_GOO) { navFunctionality.openGooglePlus(act); }
        else if (position == DLActivityConfiguration.ITEM_SUP) { intentToLaunch =  navFunctionality.openUrl(act, navFunctionality.getSupportUrl(act));}
        else if (position == DLActivityConfiguration.ITEM_INFO) { intentToLaunch = getInfoIntent(act); }
        else if (position == DLActivityConfiguration.ITEM_FIND_USER) { intentToLaunch = getFindUserIntent(act);}
        else if (position == android.R.id.home) MaterialAnimations.finishActivityWithTransition(act);

        // Null when no position matched or when the chosen branch handled the action itself.
        if (intentToLaunch != null) {
            MaterialAnimations.launchActivityWithTransition(act, intentToLaunch);
        }
    }


    /**
     * Ends a screen and hands data back as RESULT_OK. When the activity is embedded in a parent,
     * the result is set on the parent so that it goes out with the parent's own result. In both
     * cases the child activity is the one finished.
     */
    @Override
    public void deliverResult(Activity activity, Intent data) {

        DefaultLogger.d("Galsalio.BaseNavController", "deliverResult "+activity.getClass().getName()+" parent="+activity.getParent()+" data="+data);

        if( activity.getParent() == null) {
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        }
        else {
            activity.getParent().setResult(Activity.RESULT_OK, data);
            activity.finish();
        }
    }


    /**
     * Adds transition options only when MaterialAnimations reports support. A null Intent is
     * ignored instead of passed on, so builders can call this without checking.
     */
    public void addMaterialTransitionFlag(Intent i) {
        if (MaterialAnimations.isAnimationSupported() && (i != null)) {
            MaterialAnimations.addBundleOptsFlag(i);
        }
    }

}
