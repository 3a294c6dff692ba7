/*
 * Exercises the sign-up, log-in, log-out and password-help screens against the Parse server that
 * ParseTestSupport.initApp configures, starting each test with nobody logged in. Accounts a test
 * needs are made with ParseTestSupport.signUp and then logged out; newName keeps names fresh so
 * reruns do not clash on the server. Parse answers arrive asynchronously, so each action is
 * followed by await, which idles the main looper until the screen finishes or a toast appears.
 * ShadowToast.reset comes before each action, so a toast from an earlier step cannot satisfy the
 * wait. signUpWith is public and static so other tests can fill the same form.
 */
package com.galsalio.sdk.ui.profiles;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.ui.profiles.controllers.UserProfileHelper;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import static com.galsalio.sdk.ui.profiles.ParseTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing up, in and out against the local parse-server (J22). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class UserMainLogInActivityTest {

    @Before
    public void setUp() {
        ParseTestSupport.reset();
    }

    private Activity startLogin() {
        // Every login screen here is opened with the PROFILE source, passed by its enum name.
        Intent intent = new Intent().putExtra("Source", UserMainLogInActivity.UserLoginSource.PROFILE.name());
        return Robolectric.buildActivity(UserMainLogInActivity.class, intent).setup().get();
    }

    /** Fills and sends the email sign-up form of a login screen that shows it. */
    public static void signUpWith(Activity login, String name, String email) {
        ((EditText) login.findViewById(R.id.signup_username_input)).setText(name);
        ((EditText) login.findViewById(R.id.signup_email_input)).setText(email);
        ((EditText) login.findViewById(R.id.signup_password_input)).setText("secret1");
        // The form must already be showing; in these tests the login_btn_gmail_login click and an
        // idle come first.
        login.findViewById(R.id.create_account).performClick();
    }

    @Test
    public void signUpWithEmailLogsTheNewUserIn() {
        final Activity login = startLogin();
        login.findViewById(R.id.login_btn_gmail_login).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        String name = ParseTestSupport.newName("signup");

        signUpWith(login, name, name + "@example.com");
        // Finishing is the success signal; a failed sign-up would leave the screen open until
        // await times out.
        await(login::isFinishing);

        assertEquals(name, ParseUser.getCurrentUser().getUsername());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Checks that the app's own user object reports being logged in too, not only Parse.
        assertTrue(GalsalioContext.getInstance().getCurrentUser().isLoggedIn());
    }

    @Test
    public void aTakenNameOrABadEmailShowsTheAppsError() throws Exception {
        // signUp leaves the new user logged in, hence the logOut straight after.
        String taken = ParseTestSupport.signUp("taken");
        ParseUser.logOut();
        Activity login = startLogin();
        login.findViewById(R.id.login_btn_gmail_login).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        ShadowToast.reset();
        // The name is taken but the email is fresh, so only the name can cause the error.
        signUpWith(login, taken, ParseTestSupport.newName("other") + "@example.com");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(login.getString(R.string.login_username_taken_toast), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // A fresh name with a malformed email isolates the email error; after both failures nobody
        // may be logged in.
        signUpWith(login, ParseTestSupport.newName("fresh"), "not-an-email");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(login.getString(R.string.login_invalid_email_toast), ShadowToast.getTextOfLatestToast());
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void aTakenNewNameAnsweredAfterTheScreenIsGoneIsDropped() throws Exception {
        String taken = ParseTestSupport.signUp("taken");
        ParseUser.logOut();
        // This user stays logged in for the rename attempt.
        String name = ParseTestSupport.signUp("rename");
        Intent intent = new Intent().putExtra("Source", UserMainLogInActivity.UserLoginSource.PROFILE.name());
        ActivityController<UserMainLogInActivity> controller = Robolectric.buildActivity(UserMainLogInActivity.class, intent).setup();
        controller.get().setNewUserNameTaken();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        ((EditText) controller.get().findViewById(R.id.set_username_txt)).setText(taken);
        controller.get().findViewById(R.id.set_name_button).performClick();
        // The screen is destroyed right after the click, before Parse can answer.
        controller.pause().stop().destroy();
        final long answered = System.currentTimeMillis() + 3000;
        // Gives the answer three seconds of wall-clock time, idling the looper meanwhile.
        await(() -> System.currentTimeMillis() > answered);
        // Exactly one user must still carry the original name on the server.
        assertEquals(1, ParseUser.getQuery().whereEqualTo("username", name).count());
    }

    @Test
    public void facebookAndTwitterSignInThroughTheStandInsSignNobodyIn() {
        Activity login = startLogin();
        ShadowToast.reset();
        login.findViewById(R.id.login_btn_facebook_login).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(login.getString(R.string.facebook_login_failed_toast), ShadowToast.getTextOfLatestToast());

        Activity emailLogin = Robolectric.buildActivity(UserLogInActivity.class).setup().get();
        ShadowToast.reset();
        emailLogin.findViewById(R.id.login_btn_twitter_login).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // login's getString is used for a string shown by emailLogin; both read the same app
        // resources.
        assertEquals(login.getString(R.string.twitter_login_failed_toast), ShadowToast.getTextOfLatestToast());
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void logInWithEmailThenLogOut() throws Exception {
        String name = ParseTestSupport.signUp("login");
        ParseUser.logOut();
        final Activity login = Robolectric.buildActivity(UserLogInActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username_input)).setText(name);
        ((EditText) login.findViewById(R.id.login_password_input)).setText("wrong-one");
        ShadowToast.reset();
        // A wrong password must produce the invalid-credentials toast and leave the screen open.
        login.findViewById(R.id.parse_login_button).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(login.getString(R.string.login_invalid_credential_toast), ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.login_password_input)).setText("secret1");
        login.findViewById(R.id.parse_login_button).performClick();
        await(login::isFinishing);
        assertEquals(name, ParseUser.getCurrentUser().getUsername());

        // logUserOut must report success and clear Parse's current user.
        assertTrue(new UserProfileHelper().logUserOut());
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void aForgottenPasswordMailsAResetLink() throws Exception {
        String name = ParseTestSupport.signUp("forgot");
        ParseUser.logOut();
        Activity login = Robolectric.buildActivity(UserLogInActivity.class).setup().get();
        login.findViewById(R.id.parse_login_help).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((EditText) login.findViewById(R.id.login_help_email_input)).setText(name + "@example.com");
        ShadowToast.reset();
        login.findViewById(R.id.login_help_submit).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // Only the app's confirmation toast is checked, not the mail itself.
        assertEquals(login.getString(R.string.login_help_email_sent), ShadowToast.getTextOfLatestToast());
    }
}
