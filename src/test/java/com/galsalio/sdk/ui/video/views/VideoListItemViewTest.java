/*
 * Drives the buttons of a video card on the Discover tab and checks that each action reaches the
 * server and Parse. Each test resets Parse in setUp, creates users and videos through
 * ParseTestSupport and VideoTestSupport, then opens home on TAB_BROWSE and stores it in the home
 * field. The helpers cardOf, share and shareRows read that field, so a test must set it before
 * calling them. Results are read back from the server through count and serverVideo, and started
 * activities through Robolectric's shadow of home; those activities are then built by hand where a
 * test needs them.
 */
package com.galsalio.sdk.ui.video.views;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.db.VideoDatabaseHelper;
import com.galsalio.sdk.models.GalsalioUser;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.parse.ParseToolsGalsalio;
import com.galsalio.sdk.tabnav.HomeActivity;
import com.galsalio.sdk.tabnav.TabsController;
import com.galsalio.sdk.ui.chat.views.ChatUserActivity;
import com.galsalio.sdk.ui.chat.views.InviteToChatActivity;
import com.galsalio.sdk.ui.profiles.ParseTestSupport;
import com.galsalio.sdk.ui.profiles.UserProfileActivity;
import com.galsalio.sdk.ui.video.VideoPublishActivity;
import com.galsalio.sdk.ui.video.VideoTestSupport;
import com.galsalio.sdk.ui.video.adapters.VideoListItemController;
import com.galsalio.sdk.ui.video.controller.SharingControllerTest;
import com.galsalio.zoobecam.ui.SplashRunner;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.galsalio.sdk.ui.chat.views.ChatUserActivityTest.rowWithText;
import static com.galsalio.sdk.ui.chat.views.ChatUserActivityTest.sent;
import static com.galsalio.sdk.ui.video.VideoTestSupport.await;
import static com.galsalio.sdk.ui.video.VideoTestSupport.card;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Act on a video card (J7) in the Discover tab, logged in: the server and Parse get each action, the
 * author's name opens their profile; share it (J9, J28).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class VideoListItemViewTest {

    /**
     * Set by each test once its home screen is open; the card and share helpers below look views
     * up in it.
     */
    private HomeActivity home;

    /**
     * Runs before each test, so each one starts from Parse's reset state before signing up its own
     * users.
     */
    @Before
    public void setUp() {
        ParseTestSupport.reset();
    }

    /**
     * Polls until the pager holds the card with this id, then looks it up again, because await
     * only takes a condition. Tests call this before every click and do not keep the view.
     */
    private VideoListItemView cardOf(String id) {
        await(() -> card(home.findViewById(R.id.videolist_pager), id) != null);
        return card(home.findViewById(R.id.videolist_pager), id);
    }

    /** Taps Share on a video's card and returns the rows of the share list that opens. */
    private RecyclerView share(String id) {
        // The first share list is the dialog fragment tagged "ListDialog".
        cardOf(id).findViewById(R.id.btnShare).performClick();
        return shareRows("ListDialog");
    }

    private RecyclerView shareRows(String dialogTag) {
        // Runs the work the tap posted, so the dialog fragment is attached before
        // findFragmentByTag; without this the lookup returns null.
        SplashRunner.idle();
        return (RecyclerView) ((DialogFragment) home.getFragmentManager().findFragmentByTag(dialogTag))
                .getDialog().findViewById(R.id.app_list_recycler_view);
    }

    /**
     * Returns the named integer counter of the server's copy of the video, or -1 when the server
     * has no such video. An await for 0 therefore does not pass on a missing video. Any read
     * error, such as a missing counter, fails the test at once instead of letting it poll.
     */
    private static int count(String id, String counter) {
        try {
            JSONObject v = VideoTestSupport.serverVideo(id);
            return v == null ? -1 : v.getInt(counter);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void someoneElsesVideoIsLikedUnlikedReportedAndItsAuthorFollowed() throws Exception {
        String me = ParseTestSupport.signUp("fan");
        String author = ParseTestSupport.newName("author");
        Intent homeIntent = VideoTestSupport.start();
        // The community video is created before home opens, so the Discover list can load it.
        String id = VideoTestSupport.communityVideo("new", author, "acted");
        home = VideoTestSupport.home(homeIntent, TabsController.TAB_BROWSE);
        // The video was created moments ago, so the card's age shows "JUST NOW".
        assertEquals("JUST NOW", ((TextView) cardOf(id).findViewById(R.id.timeAgo)).getText().toString());

        // Like acts as a toggle: the first tap moves nbrOfLikes from 0 to 1 and the second tap
        // moves it back to 0.
        cardOf(id).findViewById(R.id.btnLike).performClick();
        await(() -> count(id, "nbrOfLikes") == 1);
        cardOf(id).findViewById(R.id.btnLike).performClick();
        await(() -> count(id, "nbrOfLikes") == 0);

        // A report raises nbrOfReports to 1, and the card then shows the report button as
        // selected.
        cardOf(id).findViewById(R.id.btnReport).performClick();
        await(() -> count(id, "nbrOfReports") == 1);
        assertTrue(cardOf(id).findViewById(R.id.btnReport).isSelected());

        cardOf(id).findViewById(R.id.btnFollow).performClick();
        // The followers map may be null, so it is checked before containsKey; the test waits until
        // the author's map holds this user's name.
        await(() -> ParseToolsGalsalio.getUserFollowersMap(author) != null
                && ParseToolsGalsalio.getUserFollowersMap(author).containsKey(me));

        // Tapping the author's name starts UserProfileActivity with the author's name in
        // EXTRA_EXTERNAL_USER.
        cardOf(id).findViewById(R.id.author_username).performClick();
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(author, profile.getStringExtra("EXTRA_EXTERNAL_USER"));
    }

    @Test
    public void myPublishedVideoOpensForEditingAndIsDeletedEverywhere() throws Exception {
        // Grants the app WRITE_EXTERNAL_STORAGE before any video work, so a check for that
        // permission in the flow passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ParseTestSupport.signUp("own");
        Intent homeIntent = VideoTestSupport.start();
        VideoData video = VideoTestSupport.render();
        video.setSaved(true); // saved from the preview (J17)
        // Stores the saved flag in the local database as well, so the app sees the same state that
        // was set on the object.
        VideoDatabaseHelper.updateSetSaved(RuntimeEnvironment.getApplication(), video.getId(), null);
        boolean[] published = new boolean[1];
        // Publishes from a bare Activity built by Robolectric, because home is not open yet; only
        // the start intent exists at this point.
        new VideoListItemController(Robolectric.buildActivity(Activity.class).setup().get())
                .publishVideo(video, ParseUser.getCurrentUser(), ok -> published[0] = ok);
        await(() -> published[0]);
        home = VideoTestSupport.home(homeIntent, TabsController.TAB_BROWSE);
        // Answers the age question with 30 before the cards are used.
        VideoTestSupport.answerAgeGate(home, 30);

        // The edit button is visible on a card of one's own video.
        View edit = cardOf(video.getId()).findViewById(R.id.btnEdit);
        assertEquals(View.VISIBLE, edit.getVisibility());
        edit.performClick();
        Intent editing = shadowOf(home).getNextStartedActivity();
        assertEquals(VideoPublishActivity.class.getName(), editing.getComponent().getClassName());
        // Robolectric records the started intent without running it, so the editor is built here
        // from that intent.
        VideoPublishActivity editor = Robolectric.buildActivity(VideoPublishActivity.class, editing).setup().get();
        // Waits until the publish button is enabled, which shows the editor has loaded the video.
        await(() -> editor.findViewById(R.id.videodetail_publishBtn).isEnabled());
        ((TextView) editor.findViewById(R.id.videodetail_title)).setText("Renamed");
        editor.findViewById(R.id.videodetail_publishBtn).performClick();
        // The editor finishes once its save is done; after that the server's title is checked.
        await(editor::isFinishing);
        assertEquals("Renamed", VideoTestSupport.serverVideo(video.getId()).getString("title"));

        // Delete asks for confirmation; its positive button is pressed on the latest AlertDialog.
        cardOf(video.getId()).findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the local database row is gone, then checks that the server no longer has
        // the video either.
        await(() -> VideoDatabaseHelper.getVideoSync(home, video.getId()) == null);
        assertNull(VideoTestSupport.serverVideo(video.getId()));
    }

    @Test
    public void moreOnACardsShareListsEveryAppAndTheChosenOneGetsTheLink() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Installs three apps that accept text/plain sends, so the share lists have rows to show.
        for (String app : new String[]{"com.example.one", "com.example.two", "com.example.three"}) SharingControllerTest.installApp(app, "text/plain");
        Intent homeIntent = VideoTestSupport.start();
        String id = VideoTestSupport.communityVideo("new", ParseTestSupport.newName("author"), "shared");
        home = VideoTestSupport.home(homeIntent, TabsController.TAB_BROWSE);

        // The "show more" row of the first list opens a second dialog, tagged "MoreDialogs".
        rowWithText(share(id), R.id.sharing_list_item_name, home.getString(R.string.share_btn_show_more)).performClick();
        // Rows in the second list are named by the activity class name; this picks the third app.
        rowWithText(shareRows("MoreDialogs"), R.id.sharing_list_item_name, "com.example.three.ShareActivity").performClick();
        Intent sent = SplashRunner.awaitNext(home);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.example.three", sent.getComponent().getPackageName());
        // The shared text carries a link that ends with the video's id.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(".clipshare.example/" + id));
    }

    @Test
    public void myVideoSentInChatReachesTheUserIFollowAsAVideo() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The partner signs up first and "sharer" second, so "sharer" is the current user for the
        // rest of the test.
        String partner = ParseTestSupport.signUp("partner");
        String me = ParseTestSupport.signUp("sharer");
        ParseToolsGalsalio.updateFollower(new GalsalioUser(me), partner, false, null);
        // Waits until the follow shows in this user's following map, so the partner is listed as a
        // chat contact.
        await(() -> ParseToolsGalsalio.getUserFollowingMap(me).containsKey(partner));
        Intent homeIntent = VideoTestSupport.start();
        VideoData video = VideoTestSupport.render();
        VideoTestSupport.publish(video, "new", me, "chat");
        home = VideoTestSupport.home(homeIntent, TabsController.TAB_BROWSE);

        // The chat row starts InviteToChatActivity; the test builds it from that started intent.
        rowWithText(share(video.getId()), R.id.sharing_list_item_name, home.getString(R.string.share_btn_galsalio_chat)).performClick();
        Activity contacts = Robolectric.buildActivity(InviteToChatActivity.class, SplashRunner.awaitNext(home)).setup().get();
        RecyclerView people = (RecyclerView) contacts.findViewById(R.id.recyclerView_contacts);
        // The contact list fills in after setup, so the test polls until the partner's row is
        // there.
        await(() -> rowWithText(people, R.id.textView_chat_user, partner) != null);
        rowWithText(people, R.id.textView_chat_user, partner).performClick();
        // ChatUserActivity is only set up and nothing else is tapped; the check below expects
        // exactly one message from this user to the partner.
        Robolectric.buildActivity(ChatUserActivity.class, shadowOf(contacts).getNextStartedActivity()).setup();
        await(() -> sent(me, partner).size() == 1);
        // The message type "v" marks the message as a video.
        assertEquals("v", sent(me, partner).get(0).getString("msgType"));
    }
}
