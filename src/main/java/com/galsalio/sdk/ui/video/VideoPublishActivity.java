/*
 * Runs the screen for publishing, unpublishing or editing a video, built on the video detail
 * screen with a publish fragment. The intent's "isPublished" flag picks the tracked screen and the
 * button mode. On start, the current Parse user is handed to the fragment; without one, the login
 * screen is opened under request code 111, and its result either continues or cancels. A publish
 * change sends the user home to the profile tab with the video id, while an update posts an event
 * and closes.
 */
package com.galsalio.sdk.ui.video;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.parse.ParseUser;
import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.tabnav.TabsController;
import com.galsalio.sdk.tracker.TrackingInfo;
import com.galsalio.sdk.tracker.localytics.LocalyticsScreen;
import com.galsalio.sdk.ui.profiles.UserMainLogInActivity;
import com.galsalio.sdk.ui.profiles.controllers.UserProfileUIController;
import com.galsalio.sdk.ui.video.events.VideoEventBus;
import com.galsalio.sdk.ui.video.events.VideoUpdateEvent;
import com.galsalio.sdk.utils.MaterialAnimations;
import com.galsalio.sdk.utils.ottoevents.UpdateHeaderEvent;

public class VideoPublishActivity extends VideoDetailActivity {

    private static final String TAG = DefaultLogger.makeLogTag(VideoPublishActivity.class);
    /**
     * Read from the "isPublished" extra at create and on each new intent; true means the screen
     * offers unpublishing.
     */
    private boolean mIsPublished;
    /**
     * Set only after a login that returned RESULT_OK, so the home intent can ask for the tabs to
     * be refreshed.
     */
    private boolean mNeedsRefreshTabs = false;

    @Override
    protected void onSafeCreate(final Bundle savedInstanceState) {
        // Read before super.onSafeCreate so any getButtonMode call made during it already sees the
        // flag.
        mIsPublished = getIntent().getBooleanExtra("isPublished", false);

        // An already published video opens the unpublish flow, so the view is tracked as
        // UNPUBLISH.
        if (mIsPublished) {
            GalsalioContext.tracker().sendView(TrackingInfo.Screen.UNPUBLISH.name());
            GalsalioContext.tracker().trackLocalytics(LocalyticsScreen.UNPUBLISH());
        } else {
            GalsalioContext.tracker().sendView(TrackingInfo.Screen.PUBLISH.name());
            GalsalioContext.tracker().trackLocalytics(LocalyticsScreen.PUBLISH());
        }

        super.onSafeCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // Updated before the super call so anything it triggers sees the new flag.
        mIsPublished = intent.getBooleanExtra("isPublished", false);
        super.onNewIntent(intent);
    }

    @Override
    protected void onSafeStart() {
        super.onSafeStart();
        final ParseUser currentUser = ParseUser.getCurrentUser();

        // The cast relies on the fragment having been created by newFragment as a
        // VideoPublishFragment.
        if (currentUser != null) {
            ((VideoPublishFragment) this.mVideoDetailFragment).setUser(currentUser);
        } else {
            // User not logged in. Go to loginActivity.
            final Intent userLoginIntent = GalsalioContext.getInstance().getNavController().getLogInActivityIntent(this);
            userLoginIntent.putExtra("Source", UserMainLogInActivity.UserLoginSource.PUBLISH.name());
            // Request code 111 is the one onActivityResult matches to resume after login.
            MaterialAnimations.launchActivityForResultWithTransition(this, userLoginIntent, 111);
        }
    }

    @Override
    protected VideoDetailFragment newFragment() {
        return VideoPublishFragment.newInstance(getButtonMode());
    }

    @Override
    protected int getButtonMode() {
        final boolean isEditMode = getIntent().getBooleanExtra("EXTRA_EDIT_MODE", false);
        // The edit mode extra wins: with it the mode is 4; otherwise a published video gives 3 and
        // an unpublished one gives 2.
        return isEditMode ? 4 : (mIsPublished ? 3 : 2);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes are left to the parent's handling.
        if (requestCode == 111) {
            if (resultCode == RESULT_OK) {
                // Logged in ok, get user and go ahead
                final ParseUser user = ParseUser.getCurrentUser();

                if (user != null) {
                    ((VideoPublishFragment) this.mVideoDetailFragment).setUser(user);
                } else {
                    DefaultLogger.e(TAG, "User is still null after login!");
                    setResult(RESULT_CANCELED);
                    finish();
                }
                // Marks that login happened here, so leaving via onVideoPublished asks home to
                // refresh its tabs.
                mNeedsRefreshTabs = true;
            } else {
                // User cancelled and did not login, leave here
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    public void onVideoPublished(final VideoData video) {
        DefaultLogger.d(TAG, "onVideoPublished");
        final Intent intent = getNavigation().getHomeIntent(this);

        // Add this flag so we don't create a new home activity
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Checks the video's state after the change. If it is now public, the home screen opens
        // the public list. If it is now unpublished, the header counters are lowered, e.g. a video
        // with 5 likes posts UPDATE_LIKE with -5 and UPDATE_VIDEOS with -1.
        if (video.isPublished()) {
            Toast.makeText(this, R.string.z2_video_toast_published, Toast.LENGTH_SHORT).show();
            intent.putExtra("EXTRA_GO_TO_PROFILE_LIST", UserProfileUIController.PUBLIC_TAB_INDEX);
        } else {
            GalsalioContext.getInstance().getBusInstance().post(new UpdateHeaderEvent(UpdateHeaderEvent.EventType.UPDATE_LIKE, -video.getNumLikes()));
            GalsalioContext.getInstance().getBusInstance().post(new UpdateHeaderEvent(UpdateHeaderEvent.EventType.UPDATE_VIDEOS, -1));
            Toast.makeText(this, R.string.z2_video_toast_unpublished, Toast.LENGTH_SHORT).show();
        }
        intent.putExtra("videoId", video.getId());
        // Together with the videoId extra, this points home at the user profile tab.
        intent.putExtra("navigate_to_tab", TabsController.TAB_USER_PROFILE);

        // Finish here with a Result OK and go back to the profile screen when returning
        setResult(RESULT_OK, intent);

        // Added before the intent is launched below.
        if (mNeedsRefreshTabs) {
            // If came from not-logged in user path, we need to refresh tabs.
            intent.putExtra("needs_refresh_tabs", true);
        }
        // Opens home, which CLEAR_TOP brings forward, then closes this screen.
        MaterialAnimations.launchActivityWithTransition(this, intent);
        MaterialAnimations.finishActivityWithTransition(this);
    }

    @Override
    public void onVideoUpdated(boolean success) {
        if (success) {
            // A null video skips the update event, but the toast is still shown.
            final VideoData video = ((VideoPublishFragment) this.mVideoDetailFragment).getVideo();
            if (video != null) {
                VideoEventBus.get().post(new VideoUpdateEvent(VideoUpdateEvent.EventType.UPDATED, video));
            }
            Toast.makeText(this, R.string.z2_video_toast_updated, Toast.LENGTH_SHORT).show();
        }
        // Closes the screen whether or not the update succeeded.
        MaterialAnimations.finishActivityWithTransition(this);
    }
}
