/*
 * Checks the creator's preview after rendering: the save button marks the rendered video saved in
 * the local database. Then either home opens on the profile tab or, when a "username" extra names
 * a chat partner, the video goes to that partner as a chat message and their chat opens. A shared
 * helper renders the video, opens the preview and presses save, so the two tests differ only in
 * that extra.
 */
package com.galsalio.sdk.ui.video;

import android.Manifest;
import android.content.Intent;

import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.VideoDatabaseHelper;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.tabnav.HomeActivity;
import com.galsalio.sdk.tabnav.TabsController;
import com.galsalio.sdk.ui.chat.views.ChatUserActivity;
import com.galsalio.sdk.ui.chat.views.InviteToChatActivity;
import com.galsalio.sdk.ui.profiles.ParseTestSupport;

import com.parse.ParseQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import static com.galsalio.sdk.ui.video.VideoTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Review a rendered result and save or send it (J17): the preview the creator opens after rendering. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class VideoDetailActivityTest {

    /** Renders a video, opens its preview as the creator does, with the "username" given, and presses save. */
    private static VideoDetailActivity saveRenderedVideo(String username) throws Exception {
        // Saving writes to external storage, so the permission is granted before the flow starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent homeIntent = VideoTestSupport.start();
        VideoData video = VideoTestSupport.render();
        HomeActivity home = VideoTestSupport.home(homeIntent, TabsController.TAB_CREATION);

        Intent open = GalsalioContext.getInstance().getNavController().getVideoDetailIntent(home, video.getId(), 0, false);
        // The "username" extra is added to the intent the nav controller builds; null leaves the
        // plain save path.
        VideoDetailActivity preview = Robolectric.buildActivity(VideoDetailActivity.class, open.putExtra("username", username)).setup().get();
        // The fragment loads the video asynchronously, so save is pressed only once the video is
        // there.
        await(() -> preview.mVideoDetailFragment.getVideo() != null);
        preview.findViewById(R.id.videodetail_saveBtn).performClick();
        await(preview::isFinishing);
        return preview;
    }

    @Test
    public void savingTheRenderedVideoKeepsItAndOpensMyVideos() throws Exception {
        ParseTestSupport.reset();
        VideoDetailActivity preview = saveRenderedVideo(null);
        Intent next = shadowOf(preview).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(TabsController.TAB_USER_PROFILE, next.getIntExtra("navigate_to_tab", -1));
        assertTrue(VideoDatabaseHelper.getVideoSync(preview, preview.mVideoDetailFragment.getVideo().getId()).isSaved());
    }

    /** Made for a chat partner (the story picker's "username"): saving sends it into their chat instead. */
    @Test
    public void aVideoMadeForAChatPartnerOpensTheirChat() throws Exception {
        ParseTestSupport.reset();
        // alice signs up after bob, and the message check below expects alice as the sender.
        String bob = ParseTestSupport.signUp("bob");
        String alice = ParseTestSupport.signUp("alice");
        VideoDetailActivity preview = saveRenderedVideo(bob);
        // The message reaches the server asynchronously; a failing query during the wait counts as
        // not there yet.
        await(() -> {
            try {
                return ParseQuery.getQuery("ChatMessage").whereEqualTo("from", alice).whereEqualTo("to", bob).count() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        Intent chat = shadowOf(preview).getNextStartedActivity(); // the last one started: the chat, on the chat list
        assertEquals(ChatUserActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(bob, chat.getStringExtra(ChatUserActivity.EXTRA_EXTERNAL_USER));
        // The invite screen was started before the chat, so it comes out on the second read.
        assertEquals(InviteToChatActivity.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
        // The video stays saved on this path too, as on the plain save.
        assertTrue(VideoDatabaseHelper.getVideoSync(preview, preview.mVideoDetailFragment.getVideo().getId()).isSaved());
    }
}
