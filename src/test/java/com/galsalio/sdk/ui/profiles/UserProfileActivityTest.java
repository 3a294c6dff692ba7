/*
 * Exercises the profile, followers list, profile picture and people search screens under
 * Robolectric, against Parse state that is reset before every test. Most tests sign users up,
 * logging out between two sign-ups so that the second one is current, and call
 * ParseTestSupport.initApp before building an activity. They then use await to poll until the
 * result appears in a view or on the server. The helpers text and listSize read a TextView's text
 * or a RecyclerView's item count by view id. choosePictureAndAwaitUpload is public static and
 * works on any activity that shows profile_picture; here it runs once on the profile screen and
 * once on the home screen's profile tab.
 */
package com.galsalio.sdk.ui.profiles;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.parse.ParseToolsGalsalio;
import com.galsalio.sdk.tabnav.TabsController;
import com.galsalio.sdk.ui.video.VideoTestSupport;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.galsalio.sdk.ui.profiles.ParseTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profiles (J23; mine also on the home screen's tab), following (J24) and finding people (J25) against the local parse-server. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class UserProfileActivityTest {

    @Before
    public void setUp() {
        ParseTestSupport.reset();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int listSize(Activity activity, int id) {
        RecyclerView list = (RecyclerView) activity.findViewById(id);
        // A RecyclerView with no adapter yet counts as 0, so await can poll before the list exists
        // instead of hitting a null adapter.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    @Test
    public void anotherUsersProfileCanBeFollowedAndUnfollowed() throws Exception {
        final String alice = ParseTestSupport.signUp("alice");
        ParseUser.logOut();
        final String bob = ParseTestSupport.signUp("bob");
        ParseTestSupport.initApp();

        // Passing alice in EXTRA_EXTERNAL_USER opens her profile rather than the current user's,
        // and there the follow button has to be visible.
        final Activity profile = Robolectric.buildActivity(UserProfileActivity.class,
                new Intent().putExtra("EXTRA_EXTERNAL_USER", alice)).setup().get();
        assertEquals(alice.toUpperCase(), text(profile, R.id.profile_user_name_txt));
        View follow = profile.findViewById(R.id.profile_follow_button);
        assertEquals(View.VISIBLE, follow.getVisibility());

        // The first click follows alice; the label turning to unfollow marks the end of the save,
        // and then both sides are checked: alice's followers map holds bob and bob's following map
        // holds alice.
        follow.performClick();
        await(() -> text(profile, R.id.follow_txt).equals(profile.getString(R.string.following_profile_button_unfollow)));
        assertTrue(ParseToolsGalsalio.getUserFollowersMap(alice).containsKey(bob));
        assertTrue(ParseToolsGalsalio.getUserFollowingMap(bob).containsKey(alice));

        final Activity followers = Robolectric.buildActivity(FollowDetailActivity.class,
                new Intent().putExtra(FollowDetailActivity.USER_FOLLOWERS, alice)).setup().get();
        // The followers screen for alice must list exactly one user, bob.
        await(() -> listSize(followers, R.id.users_recycler_View) == 1);

        // A second click on the same button toggles back: the label returns to follow and bob
        // leaves alice's followers map.
        follow.performClick();
        await(() -> text(profile, R.id.follow_txt).equals(profile.getString(R.string.following_profile_button_follow)));
        assertFalse(ParseToolsGalsalio.getUserFollowersMap(alice).containsKey(bob));
    }

    @Test
    public void anEmptyFollowersListStillSaysSoAfterTheScreenIsRecreated() throws Exception {
        String lonely = ParseTestSupport.signUp("lonely");
        ParseTestSupport.initApp();
        ActivityController<FollowDetailActivity> followers = Robolectric.buildActivity(FollowDetailActivity.class,
                new Intent().putExtra(FollowDetailActivity.USER_FOLLOWERS, lonely)).setup();
        // recreate destroys the activity and builds a new one with new views, so the new instance
        // has to set the empty-list text again.
        followers.recreate();
        assertEquals(followers.get().getString(R.string.galsalio_followers_list_empty_text),
                text(followers.get(), R.id.empty_list_txt));
    }

    @Test
    public void tappingTheFollowersNumberListsTheFollowers() throws Exception {
        final String alice = ParseTestSupport.signUp("star");
        ParseUser.logOut();
        ParseTestSupport.signUp("fan");
        ParseTestSupport.initApp();
        final AtomicBoolean followed = new AtomicBoolean();
        // followed::set stores the callback's result, so the wait ends only on true.
        ParseToolsGalsalio.updateFollower(GalsalioContext.getInstance().getCurrentUser(), alice, false, followed::set);
        await(followed::get);

        final Activity profile = Robolectric.buildActivity(UserProfileActivity.class,
                new Intent().putExtra("EXTRA_EXTERNAL_USER", alice)).setup().get();
        // Waiting for the count to read "1" makes sure fan's follow is loaded before the count is
        // tapped.
        await(() -> text(profile, R.id.profile_followers_count).equals("1"));
        profile.findViewById(R.id.profile_followers_count).performClick();
        // The tap must start FollowDetailActivity, carrying alice under USER_FOLLOWERS.
        Intent followers = shadowOf(profile).getNextStartedActivity();
        assertEquals(FollowDetailActivity.class.getName(), followers.getComponent().getClassName());
        assertEquals(alice, followers.getStringExtra(FollowDetailActivity.USER_FOLLOWERS));
    }

    @Test
    public void myProfileShowsMeAndTakesANewPicture() throws Exception {
        String me = ParseTestSupport.signUp("pic");
        ParseTestSupport.initApp();
        // Without EXTRA_EXTERNAL_USER the profile shows the current user.
        Activity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        assertEquals(me.toUpperCase(), text(profile, R.id.profile_user_name_txt));
        choosePictureAndAwaitUpload(profile);
    }

    @Test
    public void myPictureChosenOnTheHomeProfileTabIsCroppedAndSaved() throws Exception {
        ParseTestSupport.signUp("tabpic");
        Intent homeIntent = VideoTestSupport.start();
        // start returns the intent used to open home, which is then shown on its user profile tab;
        // that tab carries the same profile_picture view.
        choosePictureAndAwaitUpload(VideoTestSupport.home(homeIntent, TabsController.TAB_USER_PROFILE));
    }

    /** Taps my picture on screen, chooses an image, crops it and waits until Parse holds it. */
    public static void choosePictureAndAwaitUpload(Activity profile) throws Exception {
        // The camera and storage permissions are granted on the application before the picture is
        // tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // An 8x8 ARGB bitmap saved as a PNG in the cache dir gives the chooser and crop steps a
        // real file URI to hand back.
        File png = new File(profile.getCacheDir(), "face.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowActivity shadow = shadowOf(profile);
        profile.findViewById(R.id.profile_picture).performClick();
        // The first intent started for a result is the chooser; returning RESULT_OK with the PNG's
        // URI stands for picking that image.
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // Picking has to lead to ProfileImageCropActivity, whose result returns the same file as
        // the cropped image.
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals(ProfileImageCropActivity.class.getName(), crop.getComponent().getClassName());
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));

        // Fetches the user from the server, not the local object, until the picture field is set;
        // any query exception counts as not yet, so the polling continues.
        final String id = ParseUser.getCurrentUser().getObjectId();
        await(() -> {
            try {
                return ParseUser.getQuery().get(id).getParseFile(ParseToolsGalsalio.FIELD_PIC) != null;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void findPeopleByName() throws Exception {
        String wanted = ParseTestSupport.signUp("findme");
        ParseUser.logOut();
        ParseTestSupport.signUp("seeker");
        ParseTestSupport.initApp();

        // The search screen receives its text through ACTION_SEARCH with SearchManager.QUERY, and
        // SOURCE_KEY carries the enum constant's name.
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, wanted)
                .putExtra("SOURCE_KEY", UserSearchActivity.UserSearchSource.FIND_FRIENDS.name());
        final Activity activity = Robolectric.buildActivity(UserSearchActivity.class, search).setup().get();
        // Searching for the exact name that signUp returned should give one row.
        await(() -> listSize(activity, R.id.users_recycler_View) == 1);
    }
}
