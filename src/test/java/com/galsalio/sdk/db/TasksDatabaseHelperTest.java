/*
 * Checks two rules of TasksDatabaseHelper: which bundle and story pairs need an ad task, and how
 * finishing a task opens a timed unlock window for one story. The tests build CharStory and
 * CharBundle objects in memory and pass the Robolectric application as the context that the window
 * calls take.
 */
package com.galsalio.sdk.db;

import android.content.Context;

import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.CharStory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The trial rules of ad-unlocked stories: which stories are gated, and how long a window stays open. */
@RunWith(RobolectricTestRunner.class)
public class TasksDatabaseHelperTest {

    /**
     * Every story built here has the same task name, so only the id and the hasTask flag differ
     * between cases.
     */
    private static CharStory story(int id, boolean hasTask) {
        CharStory s = new CharStory();
        s.storyId = id;
        s.hasTask = hasTask;
        s.taskName = "watchAd";
        return s;
    }

    @Test
    public void onlyTaskStoriesOfFreeOrUnownedBundlesAreGated() {
        CharBundle free = new CharBundle();
        free.free = true;
        // A bundle left at its defaults is neither free nor purchased until its store data is
        // changed below.
        CharBundle paid = new CharBundle();
        assertTrue(TasksDatabaseHelper.isTaskAvailable(free, story(1, true)));
        assertFalse(TasksDatabaseHelper.isTaskAvailable(free, story(2, false)));
        assertTrue(TasksDatabaseHelper.isTaskAvailable(paid, story(3, true)));
        // Marking the paid bundle as purchased turns the same story from gated to not gated.
        paid.getStoreData().setPurchased(true);
        assertFalse("an owned bundle needs no ad", TasksDatabaseHelper.isTaskAvailable(paid, story(3, true)));
    }

    @Test
    public void theWindowOpensOnlyWhenATaskIsFinishedAndClosesWhenItsTimeIsUp() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        CharStory s = story(7, true);
        assertFalse("never watched: locked", TasksDatabaseHelper.isTaskFinished(ctx, s));
        // The test treats the last argument as the window length in milliseconds: the window is
        // open at 300 ms and closed after a 400 ms sleep.
        TasksDatabaseHelper.setTaskFinished(ctx, s, 300);
        assertTrue(TasksDatabaseHelper.isTaskFinished(ctx, s));
        // The window belongs to one story id, so story 8 stays locked even with the same task
        // name.
        assertFalse("other stories stay locked", TasksDatabaseHelper.isTaskFinished(ctx, story(8, true)));
        Thread.sleep(400);
        assertFalse(TasksDatabaseHelper.isTaskFinished(ctx, s));
        // After the window has run out, getTaskElapsedTimeStamp gives a value below zero.
        assertTrue(TasksDatabaseHelper.getTaskElapsedTimeStamp(ctx, s) < 0);
    }
}
