package com.galsalio.sdk.ui.storypicker;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.ui.profiles.ParseTestSupport;
import com.galsalio.sdk.ui.storypicker.adapters.StoryListAdapter;
import com.galsalio.sdk.ui.storypicker.fragments.StoryPickerFragment;
import com.galsalio.sdk.ui.storypicker.fragments.StoryPickerFragmentTest;
import com.galsalio.zoobecam.ui.GalsalioSplashActivityTest;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** "Mine" on the story picker (J12): the user's own stories in their order, and a reorder kept on Parse. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MyStoriesGridFragmentTest {

    @After
    public void tearDown() {
        StoryPickerFragmentTest.closePicker();
    }

    @Test
    public void myStoriesFollowTheUsersOrderAndAReorderIsSaved() throws Exception {
        ParseTestSupport.reset();
        ParseTestSupport.signUp("mine");
        Map<String, Object> owned = new HashMap<>();
        owned.put("1", true);
        owned.put("2", true);
        ParseUser.getCurrentUser().put("ownedBundles", owned);
        ParseUser.getCurrentUser().put("orderedStories", Arrays.asList("201", "101"));
        ParseUser.getCurrentUser().save();
        GalsalioContext.clearInstance();
        GalsalioSplashActivityTest.runSplash(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        ParseTestSupport.await(() -> GalsalioContext.getInstance().getCurrentUser().getParseUser() != null);

        StoryPickerFragment picker = StoryPickerFragmentTest.openPicker();
        List<View> names = new ArrayList<>();
        StoryPickerFragmentTest.collect(picker.getView(), R.id.filter_name, names);
        for (View name : names) if ("Mine".contentEquals(((TextView) name).getText())) ((View) name.getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MyStoriesGridFragment mine = (MyStoriesGridFragment) picker.getFragmentManager().findFragmentByTag(StoryPickerController.STORIES_TAG);
        StoryListAdapter stories = (StoryListAdapter) ((RecyclerView) mine.getView().findViewById(R.id.stories_recycler_view)).getAdapter();
        List<String> before = stories.getCurrentStories();
        assertEquals(Arrays.asList("201", "101"), before);

        stories.onItemMove(0, 1); // as a drag of the first card past the second does
        mine.onStop();
        ParseTestSupport.await(() -> {
            try {
                return Arrays.asList("101", "201").equals(ParseUser.getCurrentUser().fetch().getList("orderedStories"));
            } catch (Exception e) {
                return false;
            }
        });
    }
}
