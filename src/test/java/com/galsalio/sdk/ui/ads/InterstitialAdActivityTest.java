/*
 * Checks unlocking story 202 through its "watchAd" task. The picker shows the story's premium
 * badge and, on tap, the task dialog, whose watch-ad button starts the ad activity. An ad activity
 * that gets no reward finishes cancelled with the failed-ad toast and leaves the task unfinished.
 * A second instance, driven by opened, rewarded and closed callbacks on the AdUtils singleton,
 * finishes OK with the story id and records the task as finished with about an hour left. setUp
 * clears the context, runs the splash and waits for the synced task, and tearDown closes the
 * picker so later tests start without it.
 */
package com.galsalio.sdk.ui.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.TasksDatabaseHelper;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.ui.profiles.ParseTestSupport;
import com.galsalio.sdk.ui.storypicker.fragments.StoryPickerFragment;
import com.galsalio.sdk.ui.storypicker.fragments.StoryPickerFragmentTest;
import com.galsalio.zoobecam.ui.GalsalioSplashActivityTest;
import com.google.android.gms.ads.reward.RewardItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Unlock a locked story by watching an ad (J18): no ad, no unlock; a watched ad opens the window. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class InterstitialAdActivityTest {

    @After
    public void tearDown() {
        StoryPickerFragmentTest.closePicker();
    }
    /**
     * The story every step uses; once synced, its task must be named "watchAd".
     */
    private static final int STORY = 202;

    private CharStory mStory;

    @Before
    public void setUp() throws Exception {
        GalsalioContext.clearInstance();
        GalsalioSplashActivityTest.runSplash(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // The story is unlocked by the "watchAd" task that the local Parse holds, once the start has synced it.
        mStory = GalsalioContext.getInstance().getContentModel().getStory(STORY);
        // Polled, because the flag is only set once the sync has stored the task.
        ParseTestSupport.await(() -> mStory.hasTask);
        assertEquals("watchAd", mStory.taskName);
    }

    @Test
    public void theStandInShowsNoAdAndOnlyAWatchedAdOpensTheWindow() throws Exception {
        StoryPickerFragment picker = StoryPickerFragmentTest.openPicker();
        // The badge is looked up from the card's parent because it sits beside the card view, not
        // inside it.
        View badge = ((View) StoryPickerFragmentTest.card(picker, STORY).getParent()).findViewById(R.id.story_premium_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        StoryPickerFragmentTest.tapStory(picker, STORY);
        Activity home = picker.getActivity();
        Fragment task = picker.getFragmentManager().findFragmentByTag("SPBundleTaskDlg");
        assertNotNull("a locked story offers its task", task);
        ((DialogFragment) task).getDialog().findViewById(R.id.watchAdBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The ad screen is started here without asking for a result, so its intent comes from
        // getNextStartedActivity.
        Intent adScreen = shadowOf(home).getNextStartedActivity();
        assertEquals(InterstitialAdActivity.class.getName(), adScreen.getComponent().getClassName());

        InterstitialAdActivity ad = Robolectric.buildActivity(InterstitialAdActivity.class, adScreen).setup().get();
        // Ten idles let the ad screen's posted steps run until it gives up and finishes.
        for (int i = 0; i < 10; i++) shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ad.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ad).getResultCode());
        assertEquals(ad.getString(R.string.z2_shop_bundle_unlock_toast_ad_failed), ShadowToast.getTextOfLatestToast());
        // A failed ad must leave the task unfinished, so the story stays locked.
        assertFalse(TasksDatabaseHelper.isTaskFinished(ad, mStory));

        // The test's own grant: the ad network reports a rewarded video watched for a second.
        InterstitialAdActivity watched = Robolectric.buildActivity(InterstitialAdActivity.class, adScreen).setup().get();
        // The callbacks below go to the AdUtils singleton in the order an ad network reports them:
        // opened, rewarded, closed.
        AdUtils ads = AdUtils.getInstance();
        ads.onRewardedVideoAdOpened();
        // One second passes between opened and rewarded, and that is the watch time the unlock is
        // measured from.
        Thread.sleep(1000);
        ads.onRewarded(new RewardItem() {
            public String getType() { return "unlock"; }
            public int getAmount() { return 1; }
        });
        ads.onRewardedVideoAdClosed();
        assertEquals(Activity.RESULT_OK, shadowOf(watched).getResultCode());
        // The result carries the story id under CURRENT_STORY_ID, and -1 is only the default when
        // the extra is missing.
        assertEquals(STORY, shadowOf(watched).getResultIntent().getIntExtra(StoryPickerFragment.CURRENT_STORY_ID, -1));
        assertTrue("each second watched unlocks the story for an hour", TasksDatabaseHelper.isTaskFinished(watched, mStory));
        long left = TasksDatabaseHelper.getTaskElapsedTimeStamp(watched, mStory);
        // The time left must lie between 55 and 75 minutes, which is about an hour for the one
        // second watched, with slack for the sleep and for test run time.
        assertTrue(left > Duration.ofMinutes(55).toMillis() && left < Duration.ofMinutes(75).toMillis());
    }
}
