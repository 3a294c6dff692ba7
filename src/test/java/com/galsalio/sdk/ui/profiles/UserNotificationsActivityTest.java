/*
 * Drives the notifications screen under Robolectric with a paused main looper, against Parse state
 * that ParseTestSupport resets before every test. The follower and like tests first build that
 * state with working calls (sign-ups, a follow, two likes without a login). They then use await to
 * poll until the screen's RecyclerView adapter reports the expected count, because the data
 * arrives asynchronously. One test round-trips a parsed like record through a Parcel, and the last
 * checks the prompt shown when nobody is logged in.
 */
package com.galsalio.sdk.ui.profiles;

import android.app.Activity;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.content.VideoRestAPI;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.json.JSONParser;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.parse.ParseToolsGalsalio;
import com.galsalio.sdk.parse.notifications.ServerNotificationData;
import com.galsalio.sdk.ui.video.VideoTestSupport;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import static com.galsalio.sdk.ui.profiles.ParseTestSupport.await;
import static org.junit.Assert.assertEquals;

/** My notifications (J26): a new follower shows up; logged out, the screen asks to log in. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class UserNotificationsActivityTest {

    @Before
    public void setUp() {
        // Runs before every test, because the exact counts asserted below assume that no follows
        // or likes remain from an earlier test.
        ParseTestSupport.reset();
    }

    @Test
    public void aNewFollowerIsListed() throws Exception {
        // Bob signs up and is logged out again so that alice, who signs up next, is the Parse
        // current user when the app is initialised.
        String bob = ParseTestSupport.signUp("bobn");
        ParseUser.logOut();
        ParseTestSupport.signUp("alicen");
        // initApp has to come before GalsalioContext.getInstance() is used on the following lines.
        ParseTestSupport.initApp();
        final AtomicBoolean followed = new AtomicBoolean();
        // Alice follows bob; the callback's boolean is stored so that the wait below ends only
        // once the update reports true.
        ParseToolsGalsalio.updateFollower(GalsalioContext.getInstance().getCurrentUser(), bob, false,
                result -> followed.set(result));
        await(followed::get);
        // The session switches to bob and the context resyncs its user; waiting for getMyFollowers
        // to be non-null means the follower data is loaded before the screen is built.
        ParseTestSupport.logIn(bob);
        GalsalioContext.getInstance().syncParseUser();
        await(() -> GalsalioContext.getInstance().getCurrentUser().getMyFollowers() != null);

        final Activity notifications = Robolectric.buildActivity(UserNotificationsActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) notifications.findViewById(R.id.notification_recycler_View);
        // Passes once the list shows a single item, alice's follow.
        await(() -> list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void anonymousLikesOfMyVideoAreListedOnceOnEachVisit() throws Exception {
        String me = ParseTestSupport.signUp("liked");
        VideoTestSupport.start();
        VideoData video = VideoTestSupport.render();
        // The video is published as the current user and attached to their Parse user, so likes on
        // it count as that user's notifications.
        VideoTestSupport.publish(video, "new", me, "liked");
        ParseToolsGalsalio.addVideoToParseUser(ParseUser.getCurrentUser(), video);
        final AtomicInteger likes = new AtomicInteger();
        VideoRestAPI api = new VideoRestAPI(GalsalioContext.config().generateNetworkConfig());
        // The counter goes up on every reply, whether ok is true or false, so the wait only needs
        // both requests to have answered.
        for (int i = 0; i < 2; i++) api.likeVideo(video.getId(), null, (id, ok) -> likes.incrementAndGet()); // two people not logged in
        await(() -> likes.get() == 2);

        // Each visit builds a fresh activity, and both times the two likes must collapse into one
        // row: two likes give one item, not two.
        for (int visit = 0; visit < 2; visit++) {
            ActivityController<UserNotificationsActivity> screen = Robolectric.buildActivity(UserNotificationsActivity.class).setup();
            final RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.notification_recycler_View);
            // The wait asks only for a non-empty list (plus the cached video), and the next line
            // asserts exactly 1, so a count of 2 fails instead of satisfying the wait.
            await(() -> list.getAdapter().getItemCount() > 0 && GalsalioContext.getInstance().getVideoCache().get(video.getId()) != null);
            assertEquals(1, list.getAdapter().getItemCount());
            // The first screen is torn down fully before the second visit builds its own.
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void aLikeRecordKeepsItsLikersThroughAParcel() throws Exception {
        // The time is given as a JSON string, and the assertions expect the same string back after
        // the round trip.
        ServerNotificationData record = JSONParser.parse(new JSONObject("{\"id\":\"v1\",\"total\":1,"
                + "\"likers\":[{\"user\":\"ann\",\"time\":\"1400000000000\"}]}"), ServerNotificationData.class);
        Parcel parcel = Parcel.obtain();
        record.writeToParcel(parcel, 0);
        // The write leaves the position at the end, so it is rewound to 0 before createFromParcel
        // reads from it.
        parcel.setDataPosition(0);
        ServerNotificationData copy = ServerNotificationData.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(1, copy.getLikers().length);
        assertEquals("ann", copy.getLikers()[0].user);
        assertEquals("1400000000000", copy.getLikers()[0].time);
    }

    @Test
    public void loggedOutItAsksToLogIn() {
        // No user signs up in this test, so the screen has to show the login prompt in login_msg.
        Activity notifications = Robolectric.buildActivity(UserNotificationsActivity.class).setup().get();
        assertEquals(notifications.getString(R.string.z2_activities_login_text),
                ((TextView) notifications.findViewById(R.id.login_msg)).getText().toString());
    }
}
