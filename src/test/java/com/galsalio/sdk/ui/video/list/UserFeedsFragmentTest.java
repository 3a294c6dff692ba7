/*
 * Checks that a video published by one account appears on another account's first tab after the
 * second account is set to follow the first. Alice signs up, publishes a rendered video through
 * VideoListItemController, and the test waits until her user record on the server lists the
 * video's id. Her local copy is then deleted. Bob signs up, updateFollower is called with Bob's
 * user and Alice's name, and a fresh home opens on TAB_MY_FEED. The test waits for the video's
 * card and checks that the card's author name is Alice's.
 */
package com.galsalio.sdk.ui.video.list;

import android.content.Intent;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.db.VideoDatabaseHelper;
import com.galsalio.sdk.models.GalsalioUser;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.parse.ParseToolsGalsalio;
import com.galsalio.sdk.tabnav.HomeActivity;
import com.galsalio.sdk.tabnav.TabsController;
import com.galsalio.sdk.ui.profiles.ParseTestSupport;
import com.galsalio.sdk.ui.video.VideoTestSupport;
import com.galsalio.sdk.ui.video.adapters.VideoListItemController;
import com.galsalio.sdk.ui.video.views.VideoListItemView;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import static com.galsalio.sdk.ui.video.VideoTestSupport.await;
import static com.galsalio.sdk.ui.video.VideoTestSupport.card;
import static org.junit.Assert.assertEquals;

/** My feed (J3): the videos that the people I follow published, on the first tab. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class UserFeedsFragmentTest {

    @Test
    public void aVideoPublishedBySomeoneIFollowIsInMyFeed() throws Exception {
        ParseTestSupport.reset();
        String alice = ParseTestSupport.signUp("alice");
        HomeActivity home = VideoTestSupport.home(VideoTestSupport.start(), TabsController.TAB_USER_PROFILE);
        VideoData video = VideoTestSupport.render();
        // A one-slot array, because the lambda can only capture an effectively final local; the
        // callback stores the ok flag, so a failed publish leaves it false and the await keeps
        // polling.
        boolean[] done = new boolean[1];
        new VideoListItemController(home).publishVideo(video, ParseUser.getCurrentUser(), ok -> done[0] = ok);
        // Waits for both the callback and the server's user record, so the delete and Bob's feed
        // below only run once the video id is stored on the server.
        await(() -> done[0] && published(alice).contains(video.getId()));
        VideoDatabaseHelper.deleteVideo(home, video.getId(), null); // it is on Alice's device only

        // Ends Alice's session so that the next signUp and the home screen act as Bob.
        ParseUser.logOut();
        String bob = ParseTestSupport.signUp("bob");
        boolean[] followed = new boolean[1];
        ParseToolsGalsalio.updateFollower(new GalsalioUser(bob), alice, false, ok -> followed[0] = ok);
        await(() -> followed[0]);

        // A new start and home, so the feed tab loads while Bob is the current user.
        HomeActivity bobsHome = VideoTestSupport.home(VideoTestSupport.start(), TabsController.TAB_MY_FEED);
        // Searches the whole decor view, not a pager, and polls because the feed fills in after
        // the screen is set up.
        await(() -> card(bobsHome.getWindow().getDecorView(), video.getId()) != null);
        VideoListItemView card = card(bobsHome.getWindow().getDecorView(), video.getId());
        assertEquals(alice, ((TextView) card.findViewById(R.id.author_username)).getText().toString());
    }

    /** The ids of the videos a user published, as parse-server holds them. */
    private static java.util.List<Object> published(String user) {
        try {
            // Parse's getFirst throws when no user has that name, and any query error throws as
            // well; both cases reach the catch below.
            return ParseUser.getQuery().whereEqualTo("username", user).getFirst().getList(ParseToolsGalsalio.FIELD_VIDEOS);
        } catch (Exception e) {
            // An empty list makes the await condition above false, so polling goes on instead of
            // the test failing early.
            return java.util.Collections.emptyList();
        }
    }
}
