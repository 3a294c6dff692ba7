/*
 * Checks tag search. Once the Discover tab has loaded the server's tags, the search provider
 * suggests a tag for a typed prefix. A search for that tag shows only the videos carrying it. A
 * second test checks that backspace at the end of one tag in the search box removes that whole tag
 * with its padding.
 */
package com.galsalio.sdk.ui.video;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;

import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.GalsalioProviderUtil;
import com.galsalio.sdk.tabnav.HomeActivity;
import com.galsalio.sdk.tabnav.TabsController;
import com.galsalio.sdk.ui.profiles.ParseTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;

import static com.galsalio.sdk.ui.video.VideoTestSupport.await;
import static com.galsalio.sdk.ui.video.VideoTestSupport.card;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Search videos by tag (J5): the Discover tab loads the server's tags into the provider that the
 * search box asks for suggestions, and a search shows the videos with the tag.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class VideoSearchActivityTest {

    /** What the search box is offered for a typed prefix (searchable.xml names the provider). */
    private static List<String> suggestions(HomeActivity home, String prefix) {
        List<String> out = new ArrayList<>();
        // The typed prefix is appended to the provider's search URI as its last path segment.
        Uri uri = Uri.withAppendedPath(GalsalioProviderUtil.getSearchContentUri(home), prefix);
        try (Cursor c = home.getContentResolver().query(uri, null, null, null, null)) {
            while (c.moveToNext()) out.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        }
        return out;
    }

    @Test
    public void aSuggestedTagFindsTheVideosThatCarryIt() throws Exception {
        ParseTestSupport.reset();
        Intent homeIntent = VideoTestSupport.start();
        String tag = ParseTestSupport.newName("srch");
        // Tags are comma separated: the first video carries the new tag and "other", the second
        // only "other", so only the first may show.
        String id = VideoTestSupport.communityVideo("new", "ann", tag + ",other");
        String other = VideoTestSupport.communityVideo("new", "ben", "other");

        HomeActivity home = VideoTestSupport.home(homeIntent, TabsController.TAB_BROWSE);
        // Six characters of the tag are typed as the prefix; the suggestion appears only after the
        // Discover tab has filled the provider.
        await(() -> suggestions(home, tag.substring(0, 6)).toString().contains(tag));

        Intent search = GalsalioContext.getInstance().getNavController().getVideoSearchIntent(home, "#" + tag);
        VideoSearchActivity results = Robolectric.buildActivity(VideoSearchActivity.class, search).setup().get();
        await(() -> card(results.getWindow().getDecorView(), id) != null);
        // card returns null when no list on the screen shows the video.
        assertNull(card(results.getWindow().getDecorView(), other));
    }

    @Test
    public void backspaceInATagOfTheSearchBoxRemovesOnlyThatTag() throws Exception {
        ParseTestSupport.reset();
        Intent homeIntent = VideoTestSupport.start();
        String first = ParseTestSupport.newName("frst"), third = ParseTestSupport.newName("thrd");
        VideoTestSupport.communityVideo("new", "ann", first + ",owl," + third);
        HomeActivity home = VideoTestSupport.home(homeIntent, TabsController.TAB_BROWSE);
        await(() -> suggestions(home, third.substring(0, 6)).toString().contains(third));

        Intent search = GalsalioContext.getInstance().getNavController().getVideoSearchIntent(home, first + " owl " + third);
        VideoSearchActivity results = Robolectric.buildActivity(VideoSearchActivity.class, search).setup().get();
        EditText box = (EditText) results.getWindow().getDecorView().findViewById(R.id.search_src_text);
        // The box pads each tag with spaces, one before the first, three between tags and two
        // after the last, as the expected text spells out.
        assertEquals(" " + first + "   owl   " + third + "  ", box.getText().toString());
        box.requestFocus();
        // Once the first tag is gone, the third one spans where the cursor was.
        box.setSelection(1 + first.length());
        // A single backspace there removes the first tag and its padding up to the next tag, not
        // just one character.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals(" owl   " + third + "  ", box.getText().toString());
    }
}
