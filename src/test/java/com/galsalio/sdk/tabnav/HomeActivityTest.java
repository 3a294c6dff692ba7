/*
 * Drives the home activity built from the intent a splash run produces. The tests check its
 * five-tab pager and tab strip, and tab switching by intent extra and by tap, with the toolbar
 * menu following the tab. They also cover the return from an ad screen to the story picker's task
 * dialog, logins started from several tabs or from a profile opened above Home, and the chat badge
 * on its tab. setUp clears the shared GalsalioContext and reruns the splash before each test, so
 * every test starts from a fresh context and a launcher intent that leads to Home. The looper is
 * paused, so each step idles the main looper before asserting on what posted work changed.
 */
package com.galsalio.sdk.tabnav;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.ui.ads.InterstitialAdActivity;
import com.galsalio.sdk.ui.profiles.ParseTestSupport;
import com.galsalio.sdk.ui.profiles.UserLogInActivity;
import com.galsalio.sdk.ui.profiles.UserMainLogInActivity;
import com.galsalio.sdk.ui.profiles.UserProfileActivity;
import com.galsalio.sdk.ui.profiles.controllers.NotificationBadgeController;
import com.galsalio.sdk.ui.settings.SecretSettingsActivity;
import com.galsalio.sdk.ui.storypicker.MyStoriesGridFragment;
import com.galsalio.sdk.ui.storypicker.adapters.StoryListAdapter;
import com.galsalio.sdk.ui.storypicker.fragments.StoryPickerFragment;
import com.galsalio.sdk.ui.storypicker.fragments.StoryPickerFragmentTest;
import com.galsalio.sdk.ui.video.VideoTestSupport;
import com.galsalio.sdk.ui.video.list.UserFeedsFragment;
import com.galsalio.sdk.utils.KeyValue;
import com.galsalio.zoobecam.ui.SplashRunner;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;

import static com.galsalio.sdk.ui.video.VideoTestSupport.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen with its five tabs (J2), reached from the start, and what it hands its tabs. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HomeActivityTest {

    /**
     * The intent the splash hands on to Home; tests either build Home from it as is or add a
     * navigation extra first.
     */
    private Intent mHomeIntent;

    @Before
    public void setUp() throws Exception {
        // Clearing the singleton first keeps an earlier test's content model and job from leaking
        // into this one.
        GalsalioContext.clearInstance();
        mHomeIntent = SplashRunner.runSplash(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void homeShowsFiveTabsAndFollowsNavigationExtras() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                mHomeIntent.putExtra(HomeActivity.EXTRA_NAVIGATE_TO_TAB, TabsController.TAB_CHATS)).setup();
        HomeActivity home = controller.get();
        // In paused looper mode, posted work only runs when the looper is idled, so the pager and
        // title are read after this.
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());
        // The sliding tabs view holds the strip as its first child, with one child per tab, so a
        // tab constant doubles as an index into that strip.
        assertEquals(5, ((ViewGroup) ((ViewGroup) home.findViewById(R.id.sliding_tabs)).getChildAt(0)).getChildCount());
        assertEquals(TabsController.TAB_CHATS, pager.getCurrentItem());
        assertEquals(home.getString(R.string.galsalio_tab_name_chats), ((TextView) home.findViewById(R.id.actionbar_title)).getText().toString());

        // newIntent delivers a second navigation extra to the running activity, which checks that
        // a live Home switches tab too and not just a new one.
        controller.newIntent(new Intent(home, HomeActivity.class).putExtra(HomeActivity.EXTRA_NAVIGATE_TO_TAB, TabsController.TAB_BROWSE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TabsController.TAB_BROWSE, pager.getCurrentItem());
        Menu menu = ((Toolbar) home.findViewById(R.id.galsalio_toolbar)).getMenu();
        // On the browse tab the toolbar shows search and hides settings; settings becomes visible
        // after the switch to the profile tab below, so the menu follows the current tab.
        assertTrue(menu.findItem(R.id.action_search).isVisible());
        assertFalse(menu.findItem(R.id.menu_settings).isVisible());

        ViewGroup strip = (ViewGroup) ((ViewGroup) home.findViewById(R.id.sliding_tabs)).getChildAt(0);
        // Clicking a strip child must move the pager to that tab and mark the child selected.
        strip.getChildAt(TabsController.TAB_USER_PROFILE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TabsController.TAB_USER_PROFILE, pager.getCurrentItem());
        assertTrue(strip.getChildAt(TabsController.TAB_USER_PROFILE).isSelected());
        assertTrue(menu.findItem(R.id.menu_settings).isVisible());
    }

    @Test
    public void theAnswerOfALockedStorysAdScreenReachesTheCreateTab() throws Exception {
        // The story with the ad task that the local Parse holds, once the start has synced it.
        CharStory ghost = GalsalioContext.getInstance().getContentModel().getStory(202);
        // hasTask only turns true once the sync has stored the task, so it is polled rather than
        // read once.
        ParseTestSupport.await(() -> ghost.hasTask);
        HomeActivity home = VideoTestSupport.home(mHomeIntent, TabsController.TAB_CREATION);
        StoryPickerFragmentTest.tapStory(fragment(home, StoryPickerFragment.class), ghost.getId());
        // Tapping the locked story shows a dialog fragment under the tag "SPBundleTaskDlg"; after
        // its watch-ad button is pressed that fragment must be gone.
        DialogFragment task = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("SPBundleTaskDlg");
        task.getDialog().findViewById(R.id.watchAdBtn).performClick();
        SplashRunner.idle();
        assertNull(home.getSupportFragmentManager().findFragmentByTag("SPBundleTaskDlg"));

        // The ad screen is started for a result, so its intent is read from Home's shadow and the
        // activity is built from it by hand.
        Intent adScreen = shadowOf(home).getNextStartedActivityForResult().intent;
        InterstitialAdActivity ad = Robolectric.buildActivity(InterstitialAdActivity.class, adScreen).setup().get();
        // The ad screen works through several posted steps, so idling ten times lets it reach a
        // result before that result is handed back.
        for (int i = 0; i < 10; i++) SplashRunner.idle();
        // receiveResult passes the ad's result code and data to Home as onActivityResult would,
        // because Robolectric does not route results between activities itself.
        shadowOf(home).receiveResult(adScreen, shadowOf(ad).getResultCode(), shadowOf(ad).getResultIntent());
        SplashRunner.idle();
        assertNotNull("no ad was shown: the task is offered again",
                home.getSupportFragmentManager().findFragmentByTag("SPBundleTaskDlg"));
    }

    /**
     * J3/J12/J22/J24: logging in from the Profile tab, My feed or Mine, or from Follow on a profile
     * that a link (J30) opens above Home, while Home is stopped under the login screens, shows me
     * on Home's tabs as soon as Home is back; each after logging out.
     */
    @Test
    public void loggingInFromATabOrAProfileAboveHomeShowsMeOnTheTabsOnceHomeIsBack() throws Exception {
        // Two accounts are made, one to be followed on the profile path and one to log in as; the
        // logout in between ends the first account's session before the second signs up.
        String followed = ParseTestSupport.signUp("followed");
        ParseUser.logOut();
        String me = ParseTestSupport.signUp("tab");
        // The user owns bundle "1" and has ordered story "101"; on the create pass the Mine grid
        // must later list exactly ["101"].
        ParseUser.getCurrentUser().put("ownedBundles", Collections.singletonMap("1", true));
        ParseUser.getCurrentUser().put("orderedStories", Arrays.asList("101"));
        // Saving writes these fields to the server so they come back with the user on login.
        ParseUser.getCurrentUser().save();
        KeyValue.putValue(RuntimeEnvironment.getApplication(), KeyValue.IS_LOGIN_ALREADY_SHOWN, true); // the start's own login was seen
        // -1 is no tab index, so it marks the fourth pass, where login starts from a profile
        // opened by a link rather than from a tab.
        int aboveHome = -1; // the path through a profile opened above Home
        for (int tab : new int[] {TabsController.TAB_USER_PROFILE, TabsController.TAB_MY_FEED, TabsController.TAB_CREATION, aboveHome}) {
            // Each pass begins by logging out through the settings screen's logout button, so
            // every login below starts from a logged-out state.
            Robolectric.buildActivity(SecretSettingsActivity.class).setup().get().findViewById(R.id.logout_btn).performClick();
            GalsalioContext.clearInstance(); // the app starts anew, with none of the screens started before
            while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
            ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                    SplashRunner.runSplash(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))).setup();
            HomeActivity home = controller.get();
            // loginOpener is the activity the login chain returns its result to: Home itself on a
            // tab pass, the profile screen on the link pass.
            ActivityController<? extends Activity> loginOpener = controller;
            if (tab == aboveHome) {
                // The link goes through the splash just as the launcher intent does, and the
                // splash yields the intent for the profile screen.
                Intent toProfile = SplashRunner.runSplash(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://app.galsalio.example/?target=profile&name=" + followed)));
                // Home is paused, has its state saved and is stopped before the profile opens
                // above it, the way the system handles a covered activity.
                controller.pause().saveInstanceState(new Bundle()).stop();
                loginOpener = Robolectric.buildActivity(UserProfileActivity.class, toProfile).setup();
                // Follow while logged out must raise a dialog, and its positive button starts the
                // login chain.
                loginOpener.get().findViewById(R.id.profile_follow_button).performClick();
                ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } else {
                ((ViewGroup) ((ViewGroup) home.findViewById(R.id.sliding_tabs)).getChildAt(0)).getChildAt(tab).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Each tab has its own way into login: the profile name on the profile tab, the feed's
            // login button, or the Mine filter's login button on the create tab.
            if (tab == TabsController.TAB_USER_PROFILE) {
                home.findViewById(R.id.profile_user_name_txt).performClick();
            } else if (tab == TabsController.TAB_MY_FEED) {
                fragment(home, UserFeedsFragment.class).getView().findViewById(R.id.login_btn).performClick();
            } else if (tab == TabsController.TAB_CREATION) {
                StoryPickerFragmentTest.showFilter(fragment(home, StoryPickerFragment.class), "Mine");
                fragment(home, MyStoriesGridFragment.class).getView().findViewById(R.id.login_btn).performClick();
            }

            // The opener starts the main login screen for a result, so the intent is taken from
            // the opener's shadow.
            Intent toMain = shadowOf(loginOpener.get()).getNextStartedActivityForResult().intent;
            loginOpener.pause().saveInstanceState(new Bundle()).stop(); // the login screens cover it
            // The login chain is the main login screen, then the email login screen, each started
            // for a result and built here by hand from the intent it was started with.
            Activity main = Robolectric.buildActivity(UserMainLogInActivity.class, toMain).setup().get();
            main.findViewById(R.id.login_btn_email_login).performClick();
            Intent toLogin = shadowOf(main).getNextStartedActivityForResult().intent;
            Activity login = Robolectric.buildActivity(UserLogInActivity.class, toLogin).setup().get();
            ((EditText) login.findViewById(R.id.login_username_input)).setText(me);
            ((EditText) login.findViewById(R.id.login_password_input)).setText("secret1");
            login.findViewById(R.id.parse_login_button).performClick();
            // Logging in is asynchronous: the login screen finishes once Parse accepts the user,
            // and only then is its result passed back up the chain.
            ParseTestSupport.await(login::isFinishing);
            shadowOf(main).receiveResult(toLogin, Activity.RESULT_OK, null);
            ParseTestSupport.await(main::isFinishing);
            // The opener is restarted before its result arrives and resumed after it, the order
            // the system uses when a covered activity returns.
            loginOpener.restart();
            shadowOf(loginOpener.get()).receiveResult(toMain, Activity.RESULT_OK, null);
            loginOpener.resume();
            // On the link pass the profile finishes and Home comes back in front; the profile is
            // stopped and destroyed only after Home resumes, as when one activity returns to
            // another.
            if (tab == aboveHome) { // back from the profile to Home
                loginOpener.get().finish();
                loginOpener.pause();
                controller.restart().resume();
                loginOpener.stop().destroy();
            }
            shadowOf(Looper.getMainLooper()).idle();

            // The assertions run on the same Home instance built at the top of the pass, so Home
            // must refresh on return, without being recreated, to show the name in upper case, the
            // followers count and a two-page profile pager.
            assertEquals(me.toUpperCase(), ((TextView) home.findViewById(R.id.profile_user_name_txt)).getText().toString());
            assertTrue(home.findViewById(R.id.profile_followers_count).isShown());
            ViewPager pages = (ViewPager) home.findViewById(R.id.user_profile_pager);
            assertTrue(pages.isShown());
            assertEquals(2, pages.getAdapter().getCount());
            // Once a user is logged in the feed fragment no longer has a login button, so the
            // lookup finds none.
            assertNull("the feed no longer asks to log in", fragment(home, UserFeedsFragment.class).getView().findViewById(R.id.login_btn));
            if (tab == TabsController.TAB_CREATION) {
                RecyclerView mine = (RecyclerView) fragment(home, MyStoriesGridFragment.class).getView().findViewById(R.id.stories_recycler_view);
                assertEquals(Arrays.asList("101"), ((StoryListAdapter) mine.getAdapter()).getCurrentStories());
            }
            // Home is destroyed at the end of each pass, and the next pass builds a new one from a
            // fresh splash.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void chatBadgeOnItsTabFollowsTheUnreadCount() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, mHomeIntent).setup().get();
        ViewGroup strip = (ViewGroup) ((ViewGroup) home.findViewById(R.id.sliding_tabs)).getChildAt(0);
        // The badge is the notiCount text view inside the chats tab's strip child.
        TextView badge = (TextView) strip.getChildAt(TabsController.TAB_CHATS).findViewById(R.id.notiCount);

        // Only the shared preference is written; commit stores it synchronously and the idle runs
        // whatever work that posts, so the badge's change comes from the stored value alone.
        GalsalioContext.config().getSharedPrefs(RuntimeEnvironment.getApplication()).edit()
                .putInt(NotificationBadgeController.CHAT_UNREAD_COUNT_NAME, 12).commit();
        shadowOf(Looper.getMainLooper()).idle();
        // Counts above nine are capped in the text, so 12 shows as "9+".
        assertEquals("9+", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());

        GalsalioContext.config().getSharedPrefs(RuntimeEnvironment.getApplication()).edit()
                .putInt(NotificationBadgeController.CHAT_UNREAD_COUNT_NAME, 0).commit();
        shadowOf(Looper.getMainLooper()).idle();
        // A count of 0 hides the badge instead of showing "0".
        assertEquals(View.GONE, badge.getVisibility());
    }
}
