/*
 * Walks the invite screen under Robolectric with a paused main looper, so after actions that post
 * work the test idles the main looper before checking. The first test starts from the login
 * prompt, simulates a login, checks the people search button, then opens the invite dialog. In
 * that dialog it checks the size and visibility of each app row and taps the notes app with real
 * touch events to see the share intent. The second test takes the activity through pause, save
 * state, stop and restart around two logins, one started from this screen and one started
 * elsewhere, and checks that the invite button is still shown.
 */
package com.galsalio.sdk.ui.search;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.ui.profiles.ParseTestSupport;
import com.galsalio.sdk.ui.profiles.UserMainLogInActivity;
import com.galsalio.sdk.ui.profiles.UserSearchActivity;
import com.galsalio.sdk.ui.video.controller.SharingControllerTest;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Inviting and finding friends (J27): log in from the screen, then the ways to find friends; an app sends the invite. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class InviteUserActivityTest {

    @Before
    public void setUp() {
        ParseTestSupport.reset();
    }

    @Test
    public void logInThenFindPeopleOrInvite() throws Exception {
        // With nobody logged in, the screen shows the find-users login title.
        Activity invite = Robolectric.buildActivity(InviteUserActivity.class).setup().get();
        assertEquals(invite.getString(R.string.z2_find_users_login_title),
                ((TextView) invite.findViewById(R.id.login_msg)).getText().toString());

        invite.findViewById(R.id.login_btn).performClick();
        // The login button starts UserMainLogInActivity for a result with Source FIND_FRIENDS; the
        // same intent builds the login screen below.
        Intent loginIntent = shadowOf(invite).getNextStartedActivityForResult().intent;
        assertEquals(UserMainLogInActivity.class.getName(), loginIntent.getComponent().getClassName());
        assertEquals("FIND_FRIENDS", loginIntent.getStringExtra("Source"));
        // signUp leaves a Parse current user, onLoginSuccess is called directly with it, and idle
        // runs what the login posted so that the invite screen moves on to the logged-in options.
        String me = ParseTestSupport.signUp("inviter");
        UserMainLogInActivity login = Robolectric.buildActivity(UserMainLogInActivity.class, loginIntent).setup().get();
        login.onLoginSuccess(ParseUser.getCurrentUser());
        shadowOf(Looper.getMainLooper()).idle();

        invite.findViewById(R.id.btn_feed_empty_search_people).performClick();
        // The search button has to start UserSearchActivity with SOURCE_KEY FIND_FRIENDS.
        Intent search = shadowOf(invite).getNextStartedActivity();
        assertEquals(UserSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("FIND_FRIENDS", search.getStringExtra("SOURCE_KEY"));

        // The installed package accepts text/plain, which is why it shows up as
        // com.example.notes.ShareActivity in the dialog's list.
        SharingControllerTest.installApp("com.example.notes", "text/plain");
        invite.findViewById(R.id.btn_feed_empty_invite).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The invite button shows a DialogFragment tagged "invite" once the looper is idled.
        assertNotNull(invite.getFragmentManager().findFragmentByTag("invite"));
        Dialog dialog = ((DialogFragment) invite.getFragmentManager().findFragmentByTag("invite")).getDialog();
        RecyclerView apps = (RecyclerView) dialog.findViewById(R.id.app_list_recycler_view);
        // The rows as the window the dialog sizes itself lays them out: each a whole, usable target.
        float dp = invite.getResources().getDisplayMetrics().density;
        Rect shown = new Rect();
        View notes = null;
        for (int i = 0; i < apps.getChildCount(); i++) {
            View row = apps.getChildAt(i);
            // Each row must be at least 48 dp both ways; density converts dp to pixels, so at
            // density 2 a row needs 96 px of width and of height.
            assertTrue(row.getWidth() >= 48 * dp && row.getHeight() >= 48 * dp);
            // getGlobalVisibleRect must return true with a rect the full size of the row, so a row
            // clipped by the dialog window fails.
            assertTrue(row.getGlobalVisibleRect(shown) && shown.width() == row.getWidth() && shown.height() == row.getHeight());
            TextView name = (TextView) row.findViewById(R.id.sharing_list_item_name);
            if (name.getText().toString().equals("com.example.notes.ShareActivity")) notes = row;
        }
        assertNotNull(notes);
        int[] at = new int[2];
        notes.getLocationInWindow(at);
        // Centre of the notes row in window coordinates.
        float x = at[0] + notes.getWidth() / 2f, y = at[1] + notes.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A DOWN and, 50 ms later, an UP at the same point go through the dialog's decor view and
        // its normal hit-testing instead of performClick, so the row is hit only where it is
        // actually laid out.
        dialog.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        dialog.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The share intent must target the notes package, and its EXTRA_TEXT must contain the name
        // that signUp returned.
        Intent sent = shadowOf(invite).getNextStartedActivity();
        assertEquals("com.example.notes", sent.getComponent().getPackageName());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(me));
    }

    @Test
    public void aLaterLoginElsewhereKeepsTheInviteOptions() throws Exception {
        ActivityController<InviteUserActivity> invite = Robolectric.buildActivity(InviteUserActivity.class).setup();
        invite.get().findViewById(R.id.login_btn).performClick();
        Intent loginIntent = shadowOf(invite.get()).getNextStartedActivityForResult().intent;
        invite.pause().saveInstanceState(new Bundle()).stop(); // the login screens cover it
        String me = ParseTestSupport.signUp("twice");
        // The first login runs through the intent that this screen started.
        Robolectric.buildActivity(UserMainLogInActivity.class, loginIntent).setup().get().onLoginSuccess(ParseUser.getCurrentUser());
        invite.restart().resume().pause().saveInstanceState(new Bundle()).stop(); // back, then on to other screens

        ParseUser.logOut();
        // A second login, made directly through Parse under the same name, is then completed on a
        // login screen built without this screen's intent.
        ParseUser.logIn(me, "secret1");
        Robolectric.buildActivity(UserMainLogInActivity.class).setup().get().onLoginSuccess(ParseUser.getCurrentUser());
        // After returning, the main looper is idled so that work posted on resume runs before the
        // invite button is checked.
        invite.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(invite.get().findViewById(R.id.btn_feed_empty_invite).isShown());
    }
}
