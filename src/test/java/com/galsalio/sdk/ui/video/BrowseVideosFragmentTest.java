/*
 * Checks end to end that a video published into one category shows on that category's page of the
 * Discover tab, and that the category loader keeps two overlapping page requests apart. The test
 * first publishes a video from elsewhere, opens home on the browse tab, answers the age gate,
 * selects the category tab and waits for the video's card. It then drives a loader directly with
 * two page loads in flight at once and checks which page's answer carries the video.
 */
package com.galsalio.sdk.ui.video;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.content.VideoRestAPI;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.tabnav.HomeActivity;
import com.galsalio.sdk.tabnav.TabsController;
import com.galsalio.sdk.ui.profiles.ParseTestSupport;
import com.galsalio.sdk.ui.video.views.VideoListItemView;
import com.galsalio.sdk.video.loader.IVideoDataSource;
import com.galsalio.sdk.video.loader.PublicVideoLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;

import static com.galsalio.sdk.ui.video.VideoTestSupport.await;
import static com.galsalio.sdk.ui.video.VideoTestSupport.card;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Browse public videos by category (J4): the Discover tab pages the server's categories. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BrowseVideosFragmentTest {

    @Test
    public void aVideoPublishedInACategoryShowsOnItsPage() throws Exception {
        ParseTestSupport.reset();
        Intent homeIntent = VideoTestSupport.start();
        String id = VideoTestSupport.communityVideo("funny", "ann", "browsed");

        // Home is built only after communityVideo has published the video and dropped the local
        // copy, so the card can only come from the server's category listing.
        HomeActivity home = VideoTestSupport.home(homeIntent, TabsController.TAB_BROWSE);
        VideoTestSupport.answerAgeGate(home, 30);
        TabLayout categories = (TabLayout) home.findViewById(R.id.category_list);
        // The tabs arrive asynchronously, so their count is awaited before any is read; "Funny" is
        // expected at index 2.
        await(() -> categories.getTabCount() == 3);
        assertEquals("Funny", categories.getTabAt(2).getText().toString());
        categories.getTabAt(2).select();
        ViewPager pages = (ViewPager) home.findViewById(R.id.videolist_pager);
        // Selecting a tab moves the pager to the same index, which is what links the tab list to
        // the page list.
        assertEquals(2, pages.getCurrentItem());

        await(() -> card(pages, id) != null);
        VideoListItemView card = card(pages, id);
        assertEquals("ann", ((TextView) card.findViewById(R.id.author_username)).getText().toString());
        assertTrue(((TextView) card.findViewById(R.id.videoTags)).getText().toString().contains("browsed"));

        // Two pages asked for at once: each answer reaches the list that asked for it.
        PublicVideoLoader loader = new PublicVideoLoader(home, new VideoRestAPI(GalsalioContext.config().generateNetworkConfig()), "funny", 20);
        final List<List<VideoData>> pageOne = new ArrayList<>(), pageZero = new ArrayList<>();
        // Page 1 is requested before page 0, so a loader that handed answers to the wrong listener
        // would put the video in the wrong list.
        loader.load(1, answersTo(pageOne));
        loader.load(0, answersTo(pageZero));
        // Both lists are counted together to wait for both answers, failures included, since
        // answersTo adds null on a failed load.
        await(() -> pageOne.size() + pageZero.size() == 2);
        assertEquals(1, pageOne.size());
        assertFalse(pageOne.get(0).stream().anyMatch(v -> id.equals(v.getId())));
        assertTrue(pageZero.get(0).stream().anyMatch(v -> id.equals(v.getId())));
    }

    /**
     * Adds each answer as one list entry, null for a failure, so the caller can count answers and
     * inspect each page on its own.
     */
    private static IVideoDataSource.VideoDataSourceListener answersTo(final List<List<VideoData>> answers) {
        return new IVideoDataSource.VideoDataSourceListener() {
            @Override public void onLoadFinished(List<VideoData> videos, int insertPos) { answers.add(videos); }
            @Override public void onLoadFailed() { answers.add(null); }
            @Override public void onLoadStateChanged() {}
        };
    }
}
