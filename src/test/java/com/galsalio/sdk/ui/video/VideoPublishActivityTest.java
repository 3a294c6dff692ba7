/*
 * Checks publishing and unpublishing a rendered video from the publish screen as a signed-up user.
 * The test types tags, publishes, then reads the server's copy for owner, category and tags and
 * waits for the video id to appear in the user's list. It then reopens the same screen in
 * unpublish mode and waits for the server copy and the list entry to go. A second test checks that
 * the tag field refuses a letter typed inside tags that are already at their limit.
 */
package com.galsalio.sdk.ui.video;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.parse.ParseToolsGalsalio;
import com.galsalio.sdk.tabnav.HomeActivity;
import com.galsalio.sdk.tabnav.TabsController;
import com.galsalio.sdk.ui.profiles.ParseTestSupport;
import com.parse.ParseException;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.List;

import static com.galsalio.sdk.ui.video.VideoTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Publish and unpublish my video with category and tags (J10), as a logged-in user. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class VideoPublishActivityTest {

    /** The video ids of the logged-in user as parse-server holds them. */
    private static List<Object> savedVideoIds() {
        try {
            // The user is fetched from the server rather than taken from the cached current user,
            // so the list shows what publishing wrote; a missing field counts as empty.
            List<Object> ids = ParseUser.getQuery().get(ParseUser.getCurrentUser().getObjectId()).getList(ParseToolsGalsalio.FIELD_VIDEOS);
            return ids == null ? Collections.emptyList() : ids;
        } catch (ParseException e) {
            // A server error fails the test at once, even inside an await.
            throw new AssertionError(e);
        }
    }

    @Test
    public void myVideoIsPublishedWithItsTagsAndUnpublishedAgain() throws Exception {
        ParseTestSupport.reset();
        String me = ParseTestSupport.signUp("pub");
        Intent homeIntent = VideoTestSupport.start();
        VideoData video = VideoTestSupport.render();
        HomeActivity home = VideoTestSupport.home(homeIntent, TabsController.TAB_USER_PROFILE);
        String tag = ParseTestSupport.newName("tag");

        Intent open = GalsalioContext.getInstance().getNavController().getVideoPublishIntent(home, video.getId());
        VideoPublishActivity publish = Robolectric.buildActivity(VideoPublishActivity.class, open).setup().get();
        TextView category = (TextView) publish.findViewById(R.id.videodetail_category);
        // The screen fills in the default category after setup, so it is awaited before the tags
        // are typed.
        await(() -> category.getText().toString().equals("New"));
        ((TextView) publish.findViewById(R.id.videodetail_tag)).setText("#" + tag + " #funny");
        // The publish button is enabled only after the screen has loaded, so it is awaited before
        // the click.
        await(() -> publish.findViewById(R.id.videodetail_publishBtn).isEnabled());
        publish.findViewById(R.id.videodetail_publishBtn).performClick();

        ShadowActivity shadow = shadowOf(publish);
        await(publish::isFinishing);
        Intent back = shadow.getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(TabsController.TAB_USER_PROFILE, back.getIntExtra("navigate_to_tab", -1));
        JSONObject published = VideoTestSupport.serverVideo(video.getId());
        assertEquals(me, published.getString("user"));
        // The server holds the category as the lowercase id, not the label shown on screen.
        assertEquals("new", published.getString("categoryId"));
        // The tags come back without '#', in the order typed.
        assertEquals("[\"" + tag + "\",\"funny\"]", published.getJSONArray("tags").toString());
        // The user's video list on the server changes after the screen has finished, so it is
        // polled.
        await(() -> savedVideoIds().contains(video.getId()));

        VideoPublishActivity unpublish = Robolectric.buildActivity(VideoPublishActivity.class,
                open.putExtra("isPublished", true)).setup().get();
        await(() -> unpublish.findViewById(R.id.videodetail_unpublishBtn).isEnabled());
        unpublish.findViewById(R.id.videodetail_unpublishBtn).performClick();
        await(unpublish::isFinishing);
        // serverVideo returns null once the server's details query has no entry for the id.
        assertNull(VideoTestSupport.serverVideo(video.getId()));
        await(() -> !savedVideoIds().contains(video.getId()));
    }

    @Test
    public void aLetterTypedInsideFullTagsIsTakenOutWhereItWasTyped() throws Exception {
        ParseTestSupport.reset();
        ParseTestSupport.signUp("tags");
        Intent homeIntent = VideoTestSupport.start();
        VideoData video = VideoTestSupport.render();
        HomeActivity home = VideoTestSupport.home(homeIntent, TabsController.TAB_USER_PROFILE);
        Intent open = GalsalioContext.getInstance().getNavController().getVideoPublishIntent(home, video.getId());
        VideoPublishActivity publish = Robolectric.buildActivity(VideoPublishActivity.class, open).setup().get();

        EditText tags = (EditText) publish.findViewById(R.id.videodetail_tag);
        String full = "#abcdefghijklmnopqrst #uvwxyzabcdefghijklmn"; // 40 letters, the most the tags take
        tags.setText(full);
        // Insert position 5 lies inside the first tag's letters, after "#abcd".
        tags.getText().insert(5, "x"); // typed inside the first tag
        // The field takes the letter back out where it went in, so the text is unchanged.
        assertEquals(full, tags.getText().toString());
    }
}
