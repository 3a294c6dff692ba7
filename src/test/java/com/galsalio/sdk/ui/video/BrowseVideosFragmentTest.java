package com.galsalio.sdk.ui.video;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.tabnav.HomeActivity;
import com.galsalio.sdk.tabnav.TabsController;
import com.galsalio.sdk.ui.profiles.ParseTestSupport;
import com.galsalio.sdk.ui.video.views.VideoListItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import static com.galsalio.sdk.ui.video.VideoTestSupport.await;
import static com.galsalio.sdk.ui.video.VideoTestSupport.card;
import static org.junit.Assert.assertEquals;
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

        HomeActivity home = VideoTestSupport.home(homeIntent, TabsController.TAB_BROWSE);
        VideoTestSupport.answerAgeGate(home, 30);
        TabLayout categories = (TabLayout) home.findViewById(R.id.category_list);
        await(() -> categories.getTabCount() == 3);
        assertEquals("Funny", categories.getTabAt(2).getText().toString());
        categories.getTabAt(2).select();
        ViewPager pages = (ViewPager) home.findViewById(R.id.videolist_pager);
        assertEquals(2, pages.getCurrentItem());

        await(() -> card(pages, id) != null);
        VideoListItemView card = card(pages, id);
        assertEquals("ann", ((TextView) card.findViewById(R.id.author_username)).getText().toString());
        assertTrue(((TextView) card.findViewById(R.id.videoTags)).getText().toString().contains("browsed"));
    }
}
