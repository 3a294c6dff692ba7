package com.galsalio.zoobecam.ui;

import android.content.Intent;
import android.os.Looper;

import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.ui.carousel.StorySelectorFragment;
import com.galsalio.sdk.ui.creator.defaultCreator.CreatorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The old carousel (J38): it shows the stories of the user's bundle, and its button creates with the one in front; push messages show while it is in front. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class GalsalioCharacterActivityTest {

    @Before
    public void setUp() throws Exception {
        GalsalioContext.clearInstance();
        GalsalioSplashActivityTest.runSplash(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void showsTheStoriesAndCreatesWithTheOneInFront() {
        GalsalioCharacterActivity carousel = Robolectric.buildActivity(GalsalioCharacterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GalsalioCharacterActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        StorySelectorFragment stories = (StorySelectorFragment) carousel.getSupportFragmentManager().findFragmentById(R.id.fragment_stories);
        CharStory shown = stories.getCurrentStory();
        assertNotNull("a story of the bundle is in front", shown);
        assertEquals(stories.getCurrentBundle().bundleId, shown.getBundleId());

        carousel.findViewById(R.id.fabbutton).performClick();
        Intent creator = shadowOf(carousel).getNextStartedActivity();
        assertEquals(CreatorActivity.class.getName(), creator.getComponent().getClassName());
        assertEquals(shown, GalsalioContext.getInstance().getJob().getStory());
    }

    @Test
    public void aPushMessageShowsWhileTheCarouselIsInFront() {
        GalsalioCharacterActivity carousel = Robolectric.buildActivity(GalsalioCharacterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GalsalioCharacterActivity.class)).setup().get();
        carousel.sendBroadcast(new Intent(carousel.getPackageName() + ".action.PUSH_MESSAGE_RECEIVE")
                .putExtra("pw_data_json_string", "{\"title\":\"New stories\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("push message is {\"title\":\"New stories\"}", ShadowToast.getTextOfLatestToast());
    }
}
