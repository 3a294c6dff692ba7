package com.galsalio.sdk.ui.video;

import android.Manifest;
import android.content.Intent;

import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.VideoDatabaseHelper;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.tabnav.HomeActivity;
import com.galsalio.sdk.tabnav.TabsController;
import com.galsalio.sdk.ui.profiles.ParseTestSupport;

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

/** Review a rendered result and save it (J17): the preview the creator opens after rendering. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class VideoDetailActivityTest {

    @Test
    public void savingTheRenderedVideoKeepsItAndOpensMyVideos() throws Exception {
        ParseTestSupport.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent homeIntent = VideoTestSupport.start();
        VideoData video = VideoTestSupport.render();
        HomeActivity home = VideoTestSupport.home(homeIntent, TabsController.TAB_CREATION);

        Intent open = GalsalioContext.getInstance().getNavController().getVideoDetailIntent(home, video.getId(), 0, false);
        VideoDetailActivity preview = Robolectric.buildActivity(VideoDetailActivity.class, open).setup().get();
        await(() -> preview.mVideoDetailFragment.getVideo() != null);
        preview.findViewById(R.id.videodetail_saveBtn).performClick();

        await(preview::isFinishing);
        Intent next = shadowOf(preview).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(TabsController.TAB_USER_PROFILE, next.getIntExtra("navigate_to_tab", -1));
        assertTrue(VideoDatabaseHelper.getVideoSync(home, video.getId()).isSaved());
    }
}
