/*
 * Tests the story picker grid and also serves other test classes as helpers. openPicker builds the
 * picker screen and keeps its controller in a static field that pickerScreen exposes and
 * closePicker tears down, so callers elsewhere close it themselves, as tearDown does here. card
 * finds a story's picture by walking the view tree and mapping each picture's Integer tag through
 * the grid adapter to a story id; showFilter and tapStory click and then idle the paused looper.
 * The tests cover the grid count with its extra tiles, a group filter, picking a story and the
 * shop tile's link.
 */
package com.galsalio.sdk.ui.storypicker.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.config.GalsalioConstants;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.models.RelatedStory;
import com.galsalio.sdk.ui.chat.views.StoryPickerActivity;
import com.galsalio.sdk.ui.profiles.ParseTestSupport;
import com.galsalio.sdk.ui.storypicker.views.StoryCardItem;
import com.galsalio.sdk.ui.video.VideoTestSupport;
import com.galsalio.sdk.utils.felipecsl.asymmetricgridview.AsymmetricRecyclerView;
import com.galsalio.sdk.utils.felipecsl.asymmetricgridview.AsymmetricRecyclerViewAdapter;
import com.galsalio.zoobecam.ui.GalsalioSplashActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Pick a story to create with (J12): the grid, its filters and a tap on a story. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StoryPickerFragmentTest {

    /**
     * Static so helpers called from other test classes share one open screen; null when none is
     * open.
     */
    private static ActivityController<StoryPickerActivity> opened;

    @Before
    public void setUp() throws Exception {
        GalsalioContext.clearInstance();
        GalsalioSplashActivityTest.runSplash(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * Closes the screen that openPicker opened: a tapped story's record dialog keeps the
     * microphone's thread running until its screen stops.
     */
    @After
    public void tearDown() {
        closePicker();
    }

    public static void closePicker() {
        if (opened != null) {
            // Pause, stop and destroy is the full teardown order; resetting to null makes a second
            // call do nothing.
            opened.pause().stop().destroy();
            opened = null;
        }
    }

    /** Opens the story picker screen (as the chat's "make a video" does) and returns its fragment. */
    public static StoryPickerFragment openPicker() {
        // setup runs create, start and resume, and the idle after it lets the work posted during
        // setup run before the fragment is looked up.
        opened = Robolectric.buildActivity(StoryPickerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StoryPickerActivity.class)).setup();
        StoryPickerActivity screen = opened.get();
        shadowOf(Looper.getMainLooper()).idle();
        return VideoTestSupport.fragment(screen, StoryPickerFragment.class);
    }

    /** The lifecycle of the screen that openPicker opened, while it is open. */
    public static ActivityController<StoryPickerActivity> pickerScreen() {
        return opened;
    }

    /** Taps the card of the story in the grid. */
    public static void tapStory(StoryPickerFragment picker, int storyId) {
        card(picker, storyId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The picture of the story's card in the grid. */
    public static View card(StoryPickerFragment picker, int storyId) {
        // Each picture's Integer tag is its adapter position, and rows.getItem turns it into the
        // StoryCardItem whose story id is compared. Only cards now in the view tree are found, and
        // a picture without an Integer tag, such as the shop tile, is skipped.
        AsymmetricRecyclerView grid = (AsymmetricRecyclerView) picker.getView().findViewById(R.id.assymetric_list_view);
        AsymmetricRecyclerViewAdapter<?> rows = (AsymmetricRecyclerViewAdapter<?>) grid.getAdapter();
        List<View> cards = new ArrayList<>();
        collect(grid, R.id.story_character, cards);
        for (View card : cards) {
            if (card.getTag() instanceof Integer
                    && ((StoryCardItem) rows.getItem((Integer) card.getTag())).getCharStory().getId() == storyId) {
                return card;
            }
        }
        // Failing here with the story id keeps a missing card from surfacing as a null in the
        // caller.
        throw new AssertionError("no card of story " + storyId);
    }

    /** Taps the picker's filter of that name, which must be in its filter list. */
    public static void showFilter(StoryPickerFragment picker, String name) {
        List<View> names = new ArrayList<>();
        collect(picker.getView().findViewById(R.id.filters_recycler_view), R.id.filter_name, names);
        View filter = null;
        // Matches the filter_name text and clicks its parent, the whole filter item; with
        // duplicate names the last one wins.
        for (View view : names) if (name.contentEquals(((TextView) view).getText())) filter = (View) view.getParent();
        assertNotNull("no filter " + name, filter);
        filter.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first; adds the view itself when its id matches and still descends into it, so nested
     * matches are all gathered in tree order.
     */
    public static void collect(View v, int id, List<View> out) {
        if (v.getId() == id) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
        }
    }

    /**
     * Item count for n stories plus the footer, plus the shop tile when LUNA_SHOP_POS falls inside
     * that list; with 10 stories and a position of 3, 3 < 11 gives 10 + 1 + 1 = 12.
     */
    private static int withTiles(int stories) {
        return stories + 1 + (GalsalioConstants.LUNA_SHOP_POS < stories + 1 ? 1 : 0);
    }

    @Test
    public void storiesAreShownFilteredAndPicked() {
        StoryPickerFragment picker = openPicker();
        AsymmetricRecyclerView grid = (AsymmetricRecyclerView) picker.getView().findViewById(R.id.assymetric_list_view);
        AsymmetricRecyclerViewAdapter<?> rows = (AsymmetricRecyclerViewAdapter<?>) grid.getAdapter();
        List<CharStory> all = new ArrayList<>(), inGroup = new ArrayList<>();
        for (RelatedStory r : GalsalioContext.getInstance().getContentModel().storyIds) {
            CharStory s = GalsalioContext.getInstance().getContentModel().getStory(r.storyId);
            all.add(s);
            // Group 2 is the group the Fantasy filter shows, as the count check after showFilter
            // expects.
            if (s.groups.contains(2)) inGroup.add(s);
        }
        assertEquals("the stories, the footer and the shop tile after the third", withTiles(all.size()), rows.getActualItemCount());
        // getItemCount reports fewer entries than the adapter's items, so counts come from
        // getActualItemCount.
        assertFalse(rows.getItemCount() >= rows.getActualItemCount());

        showFilter(picker, "Fantasy"); // a filter per story group
        assertEquals(withTiles(inGroup.size()), rows.getActualItemCount());

        // Tapping a story makes it the shared job's story.
        tapStory(picker, inGroup.get(0).getId());
        CharStory picked = GalsalioContext.getInstance().getJob().getStory();
        assertNotNull(picked);
        assertEquals(inGroup.get(0).getId(), picked.getId());
    }

    @Test
    public void theShopTileOpensTheShopThatTheTasksSet() {
        String shop = "http://127.0.0.1:8080/shop/?shop=local";
        SharedPreferences prefs = GalsalioContext.config().getSharedPrefs(RuntimeEnvironment.getApplication());
        ParseTestSupport.await(() -> prefs.contains("LUNA_SHOP_POS")); // the start's task sync has stored the tile's place
        // The tile's link and image path go into the same shared preferences before openPicker
        // builds the grid, and commit writes them synchronously, unlike apply.
        prefs.edit().putString("LUNA_SHOP_URL", shop).putString("LUNA_SHOP_TILE_IMAGE_URL_TAG", "/shop/tile.png").commit();
        StoryPickerFragment picker = openPicker();
        List<View> cards = new ArrayList<>();
        collect(picker.getView().findViewById(R.id.assymetric_list_view), R.id.story_character, cards);
        for (View card : cards) if (!(card.getTag() instanceof Integer)) card.performClick(); // the tile is the card without a story
        Intent page = shadowOf(picker.getActivity()).getNextStartedActivity();
        assertNotNull("the shop tile opens a page", page);
        // The page opened must carry exactly the stored shop link as its data.
        assertEquals(shop, page.getDataString());
    }
}
