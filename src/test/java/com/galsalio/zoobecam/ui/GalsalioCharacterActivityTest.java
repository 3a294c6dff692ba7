/*
 * Robolectric tests of GalsalioCharacterActivity, the carousel of character stories. Before each
 * test, setUp clears the shared context and runs the full launcher start through
 * GalsalioSplashActivityTest.runSplash, so the content model holds bundles. Each test then builds
 * the carousel and checks one behaviour. These are the front story and the creator launch, a
 * bundle bar button that is rebound before its picture loads, and a push broadcast shown as a
 * toast.
 */
package com.galsalio.zoobecam.ui;

import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.ui.carousel.StorySelectorFragment;
import com.galsalio.sdk.ui.carousel.adapters.BundleBarAdapter;
import com.galsalio.sdk.ui.carousel.views.BundleViewHolder;
import com.galsalio.sdk.ui.creator.defaultCreator.CreatorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
        // The launcher intent makes the start load the shop data that the carousel and its bundle
        // bar read from the content model.
        GalsalioSplashActivityTest.runSplash(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void showsTheStoriesAndCreatesWithTheOneInFront() {
        GalsalioCharacterActivity carousel = Robolectric.buildActivity(GalsalioCharacterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GalsalioCharacterActivity.class)).setup().get();
        // Idles the paused main looper so that the story fragment can settle on a current story
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        StorySelectorFragment stories = (StorySelectorFragment) carousel.getSupportFragmentManager().findFragmentById(R.id.fragment_stories);
        CharStory shown = stories.getCurrentStory();
        assertNotNull("a story of the bundle is in front", shown);
        // The story in front must belong to the bundle the fragment currently shows.
        assertEquals(stories.getCurrentBundle().bundleId, shown.getBundleId());

        // Clicking the creation button starts CreatorActivity and stores the front story in the
        // shared job, which both assertions read back.
        carousel.findViewById(R.id.fabbutton).performClick();
        Intent creator = shadowOf(carousel).getNextStartedActivity();
        assertEquals(CreatorActivity.class.getName(), creator.getComponent().getClassName());
        assertEquals(shown, GalsalioContext.getInstance().getJob().getStory());
    }

    @Test
    public void aBundleButtonBoundAgainBeforeItsPictureLoadsPicksItsNewBundle() {
        GalsalioCharacterActivity carousel = Robolectric.buildActivity(GalsalioCharacterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GalsalioCharacterActivity.class)).setup().get();
        RecyclerView bar = (RecyclerView) carousel.findViewById(R.id.bundles_holder);
        List<CharBundle> bundles = GalsalioContext.getInstance().getContentModel().bundles;
        // A separate adapter over the first two bundles, apart from the one the activity uses.
        // Only the first bundle gets a drawable below, so the second bundle's picture counts as
        // still loading.
        BundleBarAdapter adapter = new BundleBarAdapter(carousel, bar, new ArrayList<>(bundles.subList(0, 2)));
        final List<CharBundle> picked = new ArrayList<>();
        // Every click callback appends the bundle it reports, so the list shows exactly which
        // bundles were picked.
        adapter.setCallbacks(picked::add);
        adapter.addBundleDrawable(bundles.get(0), new StateListDrawable());

        BundleViewHolder holder = adapter.createViewHolder(bar, 0);
        adapter.bindViewHolder(holder, 0);
        adapter.bindViewHolder(holder, 1); // reused for the second bundle, whose picture is still loading
        // The click must report the bundle of the latest bind, index 1, and not the bundle bound
        // first to this holder.
        holder.getButton().performClick();
        assertEquals(Collections.singletonList(bundles.get(1)), picked);
    }

    @Test
    public void aPushMessageShowsWhileTheCarouselIsInFront() {
        GalsalioCharacterActivity carousel = Robolectric.buildActivity(GalsalioCharacterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GalsalioCharacterActivity.class)).setup().get();
        // Sent while the carousel is resumed after setup; the toast below shows the raw JSON from
        // the extra, prefixed with "push message is ".
        carousel.sendBroadcast(new Intent(carousel.getPackageName() + ".action.PUSH_MESSAGE_RECEIVE")
                .putExtra("pw_data_json_string", "{\"title\":\"New stories\"}"));
        // The broadcast is delivered on the paused main looper, so the looper is idled before the
        // toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("push message is {\"title\":\"New stories\"}", ShadowToast.getTextOfLatestToast());
    }
}
