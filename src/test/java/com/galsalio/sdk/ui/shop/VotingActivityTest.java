/*
 * Checks the wish-and-vote screen against the server. After the splash start, VotingActivity is
 * built and the main looper is pumped until the poll's candidate views appear. Then one candidate
 * is picked, a wish is typed, and sending must end with the screen finishing and a thank-you
 * toast.
 */
package com.galsalio.sdk.ui.shop;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.ui.shop.views.VotingGridItemView;
import com.galsalio.zoobecam.ui.GalsalioSplashActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Make a wish / vote (J21): the poll comes from the server and the vote is sent to it. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class VotingActivityTest {

    @Before
    public void setUp() throws Exception {
        GalsalioContext.clearInstance();
        GalsalioSplashActivityTest.runSplash(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * Depth-first walk that adds each VotingGridItemView to out, not descending into a view once
     * it matches.
     */
    private static void candidates(View v, List<VotingGridItemView> out) {
        if (v instanceof VotingGridItemView) out.add((VotingGridItemView) v);
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) candidates(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void pollLoadsAndTheVoteIsSent() throws Exception {
        VotingActivity voting = Robolectric.buildActivity(VotingActivity.class).setup().get();
        View table = voting.findViewById(R.id.voting_table);
        List<VotingGridItemView> items = new ArrayList<>();
        // Up to 300 rounds of idling plus a 20 ms real sleep, about 6 s, give the server's answer
        // time to arrive; the loop stops as soon as any candidate appears.
        for (int i = 0; i < 300 && items.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            candidates(table, items);
        }
        assertEquals("the server's poll has three candidates", 3, items.size());
        // Send stays disabled until a candidate is chosen.
        assertTrue(!voting.findViewById(R.id.send_btn).isEnabled());

        items.get(1).performClick();
        assertTrue(items.get(1).isSelected());
        ((EditText) voting.findViewById(R.id.wish_text)).setText("A penguin that sings");
        voting.findViewById(R.id.send_btn).performClick();
        // Sending is awaited the same way, up to 300 rounds, since the vote goes to the server
        // before the screen finishes.
        for (int i = 0; i < 300 && !voting.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(voting.isFinishing());
        assertEquals(voting.getString(R.string.galsalio_voting_thankyou), ShadowToast.getTextOfLatestToast());
    }
}
