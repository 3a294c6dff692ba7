/*
 * Tests the Mine filter of the story picker against Parse. openMine signs up a user who owns
 * bundles 1 and 2 with the stored order 201, 101, restarts the app so the picker reads that user,
 * and switches to Mine. The reorder and removal tests act through longPress, which sends real
 * touch events through the RecyclerView, then close the picker and poll Parse until orderedStories
 * holds the new order. Two more tests cover a login made while the picker is stopped and a card
 * rebound from a timed story to a plain one.
 */
package com.galsalio.sdk.ui.storypicker;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.TasksDatabaseHelper;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.ui.chat.views.StoryPickerActivity;
import com.galsalio.sdk.ui.profiles.ParseTestSupport;
import com.galsalio.sdk.ui.profiles.UserMainLogInActivity;
import com.galsalio.sdk.ui.profiles.UserMainLogInActivityTest;
import com.galsalio.sdk.ui.storypicker.adapters.StoryListAdapter;
import com.galsalio.sdk.ui.storypicker.fragments.StoryPickerFragment;
import com.galsalio.sdk.ui.storypicker.fragments.StoryPickerFragmentTest;
import com.galsalio.zoobecam.ui.GalsalioSplashActivityTest;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** "Mine" on the story picker (J12): the user's own stories in their order, a reorder and a removal kept on Parse. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MyStoriesGridFragmentTest {

    /**
     * The picker is kept in StoryPickerFragmentTest's static field, so closing it here keeps one
     * test's screen out of the next.
     */
    @After
    public void tearDown() {
        StoryPickerFragmentTest.closePicker();
    }

    /** Signs up a user owning bundles 1 and 2 in the order 201, 101, then opens Mine from the launcher. */
    private static MyStoriesGridFragment openMine() throws Exception {
        ParseTestSupport.reset();
        ParseTestSupport.signUp("mine");
        // ownedBundles is keyed by bundle ids as strings; orderedStories lists story ids as
        // strings in display order.
        Map<String, Object> owned = new HashMap<>();
        owned.put("1", true);
        owned.put("2", true);
        ParseUser.getCurrentUser().put("ownedBundles", owned);
        ParseUser.getCurrentUser().put("orderedStories", Arrays.asList("201", "101"));
        ParseUser.getCurrentUser().save();
        // The user is saved before the context is cleared, so the splash loads a user who already
        // owns the bundles.
        GalsalioContext.clearInstance();
        GalsalioSplashActivityTest.runSplash(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        ParseTestSupport.await(() -> GalsalioContext.getInstance().getCurrentUser().getParseUser() != null);

        StoryPickerFragment picker = StoryPickerFragmentTest.openPicker();
        StoryPickerFragmentTest.showFilter(picker, "Mine");
        // The cast holds only once the Mine filter is showing, since that is when Mine sits under
        // STORIES_TAG.
        return (MyStoriesGridFragment) picker.getFragmentManager().findFragmentByTag(StoryPickerController.STORIES_TAG);
    }

    /**
     * Waits until the server copy of orderedStories equals the expected list; fetch reloads the
     * user and an exception counts as not yet, so polling continues.
     */
    private static void await(List<String> orderedStories) {
        ParseTestSupport.await(() -> {
            try {
                return orderedStories.equals(ParseUser.getCurrentUser().fetch().getList("orderedStories"));
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void myStoriesFollowTheUsersOrderAndADraggedCardsOrderIsSaved() throws Exception {
        MyStoriesGridFragment mine = openMine();
        RecyclerView grid = (RecyclerView) mine.getView().findViewById(R.id.stories_recycler_view);
        StoryListAdapter stories = (StoryListAdapter) grid.getAdapter();
        // Ids come back as strings in the order the user saved, not sorted by id.
        assertEquals(Arrays.asList("201", "101"), stories.getCurrentStories());

        // Dragging the first card onto the second swaps them, giving 101, 201.
        longPress(grid, grid.getChildAt(0), grid.getChildAt(1));
        assertEquals(Arrays.asList("101", "201"), stories.getCurrentStories());
        StoryPickerFragmentTest.closePicker();
        await(Arrays.asList("101", "201"));
    }

    @Test
    public void aLongPressedStoryIsRemovedAfterConfirmingAndTheFooterIgnoresLongPresses() throws Exception {
        MyStoriesGridFragment mine = openMine();
        RecyclerView grid = (RecyclerView) mine.getView().findViewById(R.id.stories_recycler_view);
        StoryListAdapter stories = (StoryListAdapter) grid.getAdapter();
        longPress(grid, grid.getChildAt(2), grid.getChildAt(2)); // the footer below the two stories
        // A long press on the footer must select nothing.
        assertEquals(0, stories.getSelectedItemCount());

        // Holding the first card without moving selects it, which brings up the remove action in
        // the activity's menu.
        longPress(grid, grid.getChildAt(0), grid.getChildAt(0));
        mine.getActivity().findViewById(R.id.menu_remove).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("101"), stories.getCurrentStories());
        StoryPickerFragmentTest.closePicker();
        await(Arrays.asList("101"));
    }

    @Test
    public void aLoginMadeWhileMineIsStoppedReplacesItsLoginPrompt() throws Exception {
        // No user is signed up here, so Mine shows its login prompt.
        ParseTestSupport.reset();
        GalsalioContext.clearInstance();
        GalsalioSplashActivityTest.runSplash(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        StoryPickerFragment picker = StoryPickerFragmentTest.openPicker();
        // The controller is taken so the test can drive the picker's lifecycle around the login
        // screen.
        ActivityController<StoryPickerActivity> screen = StoryPickerFragmentTest.pickerScreen();
        StoryPickerFragmentTest.showFilter(picker, "Mine");
        MyStoriesGridFragment mine = (MyStoriesGridFragment) picker.getFragmentManager().findFragmentByTag(StoryPickerController.STORIES_TAG);
        mine.getView().findViewById(R.id.login_btn).performClick();
        Intent login = shadowOf(screen.get()).getNextStartedActivity();

        // The login screen covers the picker, which is paused, saved and stopped until it returns.
        screen.pause().saveInstanceState(new Bundle()).stop();
        Activity loginScreen = Robolectric.buildActivity(UserMainLogInActivity.class, login).setup().get();
        loginScreen.findViewById(R.id.login_btn_gmail_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String name = ParseTestSupport.newName("mine");
        UserMainLogInActivityTest.signUpWith(loginScreen, name, name + "@example.com");
        ParseTestSupport.await(loginScreen::isFinishing);
        // Restart, result, then resume is the order Android uses to return to a stopped activity,
        // so Mine sees the login before the picker is resumed.
        screen.restart();
        shadowOf(screen.get()).receiveResult(login, Activity.RESULT_OK, null);
        screen.resume();
        shadowOf(Looper.getMainLooper()).idle();

        // Mine must have swapped its login prompt for the logged-in view: the empty_view lookup
        // comes back null and the login button is no longer shown.
        assertNull("the logged-in empty view is in place", mine.getView().findViewById(R.id.empty_view));
        assertFalse(mine.getView().findViewById(R.id.login_btn).isShown());
    }

    @Test
    public void aCardBoundToAnotherStoryStopsTheUnlockTimerOfTheFirst() throws Exception {
        GalsalioContext.clearInstance();
        GalsalioSplashActivityTest.runSplash(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        Activity screen = StoryPickerFragmentTest.openPicker().getActivity();
        List<CharStory> stories = new ArrayList<>();
        // Collects stories of free bundles that are not featured; at least two are needed.
        for (CharBundle bundle : GalsalioContext.getInstance().getContentModel().bundles) {
            for (CharStory story : bundle.getStories()) if (bundle.isFree() && !story.isFeatured()) stories.add(story);
        }
        CharStory timed = stories.get(0), plain = stories.get(1);
        // Only timed gets a task, and the test relies on the finished task giving timed's card an
        // unlock timer.
        timed.hasTask = true;
        timed.taskName = "watchAd";
        plain.hasTask = false;
        TasksDatabaseHelper.setTaskFinished(screen, timed, 300);
        // The adapter is built by hand, with null for its other two arguments and outside any
        // picker grid, so one holder can be bound twice.
        StoryListAdapter adapter = new StoryListAdapter(screen, null, null);
        adapter.addCollection(new ArrayList<>(Arrays.asList(timed, plain)));

        // The bare RecyclerView only serves as the parent for createViewHolder.
        RecyclerView grid = new RecyclerView(screen);
        grid.setLayoutManager(new LinearLayoutManager(screen));
        StoryListAdapter.StoryListViewHolder card = adapter.createViewHolder(grid, adapter.getItemViewType(0));
        adapter.bindViewHolder(card, 0);
        adapter.bindViewHolder(card, 1); // the card now shows a story without a timer
        // A real sleep plus two seconds of looper time let any timer left from the first binding
        // fire; the badge must still be gone for the plain story.
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, card.itemView.findViewById(R.id.story_premium_badge).getVisibility());
    }

    /** A finger held on the card past the long-press timeout, moved in steps onto target (the card itself to stay) and lifted. */
    private static void longPress(RecyclerView grid, View card, View target) {
        // The centre of the card in the grid's coordinates, from getX and getY, which include any
        // translation.
        float x = card.getX() + card.getWidth() / 2f, y = card.getY() + card.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for twice the long-press timeout before moving makes the gesture a long press,
        // not a scroll or tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2));
        // Ten moves of a tenth of the offset each; with dx = 0 and dy = 300 the third move is 90
        // pixels below the start, and when target is card the offset is zero so the finger stays
        // put.
        float dx = target.getX() - card.getX(), dy = target.getY() - card.getY();
        for (int i = 1; i <= 10; i++) {
            grid.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // One second of looper time after lifting lets the work the drop posted run before the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
