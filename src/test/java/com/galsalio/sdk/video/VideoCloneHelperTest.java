/*
 * Checks the clone button on a Discover card. With the bundles as loaded, a tap opens
 * CreatorActivity and sets the video's id as the cloned id on the job held by GalsalioContext.
 * After the first bundle in GalsalioContext's content model is marked not autoLoad and not free,
 * the same tap opens BundleDetailActivity with that bundle's id. The second step depends on the
 * singleton's content model that the first step used.
 */
package com.galsalio.sdk.video;

import android.content.Intent;

import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.job.JobCreator;
import com.galsalio.sdk.tabnav.HomeActivity;
import com.galsalio.sdk.tabnav.TabsController;
import com.galsalio.sdk.ui.creator.defaultCreator.CreatorActivity;
import com.galsalio.sdk.ui.profiles.ParseTestSupport;
import com.galsalio.sdk.ui.shop.BundleDetailActivity;
import com.galsalio.sdk.ui.video.VideoTestSupport;
import com.galsalio.zoobecam.ui.SplashRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import static com.galsalio.sdk.ui.video.VideoTestSupport.await;
import static com.galsalio.sdk.ui.video.VideoTestSupport.card;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Clone a video from its card (J11): into the creator when its bundle is owned, else to the shop. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class VideoCloneHelperTest {

    @Test
    public void aVideoOfAnOwnedBundleOpensTheCreatorAndOfAnUnownedOneTheShop() throws Exception {
        ParseTestSupport.reset();
        Intent homeIntent = VideoTestSupport.start();
        String id = VideoTestSupport.communityVideo("new", "ann", "cloned");
        HomeActivity home = VideoTestSupport.home(homeIntent, TabsController.TAB_BROWSE);
        // Answers the age question with 30 before the card is used.
        VideoTestSupport.answerAgeGate(home, 30);
        await(() -> card(home.findViewById(R.id.videolist_pager), id) != null);

        card(home.findViewById(R.id.videolist_pager), id).findViewById(R.id.btnClone).performClick();
        // Runs the work the tap posted, so the started activity has been recorded before it is
        // read.
        SplashRunner.idle();
        Intent creator = shadowOf(home).getNextStartedActivity();
        assertEquals(CreatorActivity.class.getName(), creator.getComponent().getClassName());
        JobCreator job = GalsalioContext.getInstance().getJob();
        assertEquals(id, job.getClonedVideoId());

        // Changes the first loaded bundle in place; the bundle_id check below shows the cloned
        // video uses this bundle.
        CharBundle bundle = GalsalioContext.getInstance().getContentModel().bundles.get(0);
        bundle.autoLoad = false; // a bundle on sale that this user has not bought
        bundle.free = false;
        card(home.findViewById(R.id.videolist_pager), id).findViewById(R.id.btnClone).performClick();
        SplashRunner.idle();
        Intent shop = shadowOf(home).getNextStartedActivity();
        assertEquals(BundleDetailActivity.class.getName(), shop.getComponent().getClassName());
        // The default of -1 makes the check fail when the extra is missing.
        assertEquals(bundle.getId(), shop.getIntExtra("bundle_id", -1));
    }
}
