/*
 * Runs chat between two users signed up on the test Parse server, switching between them with
 * logIn, which logs out, logs in, reruns the app's init and installs an empty content model. In
 * the first test, Alice follows Bob, picks him from her contacts and sends a text and a video. The
 * local chat tables are then cleared, so Bob's session sees only the server, and he sees the
 * badge, the conversation and three message rows, replies and blocks her; her next message is not
 * stored. The second test sends a link that matches a locally stored video and leaves the chat at
 * once. Helpers read sent messages straight from Parse and find list rows by text after a forced
 * layout.
 */
package com.galsalio.sdk.ui.chat.views;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.chat.ChatBadgeController;
import com.galsalio.sdk.chat.ChatClient;
import com.galsalio.sdk.chat.models.ChatMessage;
import com.galsalio.sdk.chat.models.ChatUser;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.ChatTable;
import com.galsalio.sdk.db.GalsalioTable;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.parse.ParseToolsGalsalio;
import com.galsalio.sdk.tabnav.HomeActivity;
import com.galsalio.sdk.tabnav.TabsController;
import com.galsalio.sdk.ui.chat.utils.ChatUtils;
import com.galsalio.sdk.ui.chat.views.adapter.ChatUsersAdapter;
import com.galsalio.sdk.ui.chat.views.lib.ChatView;
import com.galsalio.sdk.ui.profiles.ParseTestSupport;
import com.galsalio.sdk.models.ContentJSONModel;
import com.galsalio.zoobecam.config.Galsalio2Init;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.ParseQuery;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.galsalio.sdk.ui.profiles.ParseTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat (J28): two users against parse-server, each on "their own device" (the chat tables cleared between them). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ChatUserActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Galsalio2Init.init(app);
        // A user left logged in by an earlier test would otherwise carry over into this one.
        if (ParseUser.getCurrentUser() != null) ParseUser.logOut();
    }

    /** The app as it is after a login: started again with this user, an empty shop. */
    private void logIn(String name) throws Exception {
        ParseUser.logOut();
        ParseUser.logIn(name, "secret1");
        // Init runs again after the login, as on a fresh start with the new user, and the model
        // with an empty bundle list leaves the shop empty.
        Galsalio2Init.init(app);
        ContentJSONModel model = new ContentJSONModel();
        model.bundles = new ArrayList<>();
        GalsalioContext.getInstance().setContentModel(model);
    }

    @After
    public void tearDown() {
        ChatClient.getInstance().deinit();
        // The live client is deinitialised before the singleton is cleared, so the next test gets
        // a new instance.
        ChatClient.clearInstance();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the server's ChatMessage records with the given sender and receiver usernames; Parse
     * failures are rethrown unchecked so the helper works inside await lambdas.
     */
    public static List<ParseObject> sent(String from, String to) {
        try {
            return ParseQuery.getQuery("ChatMessage").whereEqualTo("from", from).whereEqualTo("to", to).find();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static View rowWithText(RecyclerView list, int id, String text) {
        // Under Robolectric a RecyclerView binds no rows until it is measured and laid out, so
        // this forces a 480 by 800 layout first; only rows that fit are searched, and null means
        // none matched.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = (TextView) list.getChildAt(i).findViewById(id);
            if (tv != null && text.equals(tv.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Fills the input and presses send, the way a user would.
     */
    private static void type(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.chat_input)).setText(text);
        chat.findViewById(R.id.chat_send).performClick();
    }

    private Activity openChat(Intent intent) {
        Activity chat = Robolectric.buildActivity(ChatUserActivity.class, intent).setup().get();
        // The activity posts part of its setup, and idling runs that before the caller interacts
        // with it.
        idle();
        return chat;
    }

    @Test
    public void aFollowedUserGetsTextAndVideoInTheChatsTabRepliesAndBlocks() throws Exception {
        final String bob = ParseTestSupport.signUp("bob");
        final String alice = ParseTestSupport.signUp("alice");
        logIn(alice);
        // The follow is written through the Parse helper, and the await waits until Alice's
        // following map on the server includes Bob before her contacts are opened.
        ParseToolsGalsalio.updateFollower(GalsalioContext.getInstance().getCurrentUser(), bob, false, null);
        await(() -> ParseToolsGalsalio.getUserFollowingMap(alice).containsKey(bob));

        // Alice: her contacts list the user she follows; she opens the chat, sends a text and a video.
        Activity contacts = Robolectric.buildActivity(InviteToChatActivity.class).setup().get();
        final RecyclerView contactList = (RecyclerView) contacts.findViewById(R.id.recyclerView_contacts);
        await(() -> rowWithText(contactList, R.id.textView_chat_user, bob) != null);
        rowWithText(contactList, R.id.textView_chat_user, bob).performClick();
        Intent chatIntent = shadowOf(contacts).getNextStartedActivity();
        assertEquals(ChatUserActivity.class.getName(), chatIntent.getComponent().getClassName());
        Activity aliceChat = openChat(chatIntent);
        type(aliceChat, "Hi Bob");
        VideoData video = new VideoData("chatvideo1", null);
        video.setFinalVideoUrl("http://127.0.0.1:8080/media/chatvideo1.mp4");
        // The video goes out through the chat utility with the open chat as context, so together
        // with the text the server must end up with two messages from Alice to Bob.
        ChatUtils.navigateToChatUser(bob, video, aliceChat);
        await(() -> sent(alice, bob).size() == 2);

        // Bob, on his device: the chats tab counts both, lists the conversation, and opens it.
        app.getContentResolver().delete(ChatTable.Message.getContentUri(app), null, null);
        app.getContentResolver().delete(ChatTable.Conversation.getContentUri(app), null, null);
        logIn(bob);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();
        ViewGroup strip = (ViewGroup) ((ViewGroup) home.findViewById(R.id.sliding_tabs)).getChildAt(0);
        final TextView badge = (TextView) strip.getChildAt(TabsController.TAB_CHATS).findViewById(R.id.notiCount);
        // Both unread messages must show as "2" on the chats tab badge.
        await(() -> "2".equals(badge.getText().toString()));

        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(TabsController.TAB_CHATS);
        idle();
        final RecyclerView chats = (RecyclerView) home.findViewById(R.id.recyclerView_chats);
        await(() -> rowWithText(chats, R.id.textView_chat_with, alice) != null);
        ChatUser conversation = ((ChatUsersAdapter) chats.getAdapter()).getItem(0);
        // The conversation counts both messages as unread, and its last message is the video, of
        // type "v", while the badge controller's stored count reads 0.
        assertEquals(2, conversation.unreadCount);
        assertEquals("v", conversation.getLastMsg().getMsgType());
        assertEquals(0, new ChatBadgeController(app).getChatUnreadCount());
        rowWithText(chats, R.id.textView_chat_with, alice).performClick();
        Activity bobChat = openChat(shadowOf(home).getNextStartedActivity());
        RecyclerView messages = (RecyclerView) ((ChatView) bobChat.findViewById(R.id.chat_view)).getChildAt(0);
        // The message list is the ChatView's first child.
        assertEquals(3, messages.getAdapter().getItemCount()); // the day, the text, the video
        ChatMessage videoMsg = ((com.galsalio.sdk.ui.chat.views.lib.ChatViewListAdapter) messages.getAdapter()).getItem(2);
        assertEquals("http://127.0.0.1:8080/media/chatvideo1.mp4", videoMsg.getUrl());
        // Alice's typing row goes in after the three rows and comes out from there.
        final List<String> notices = new ArrayList<>();
        messages.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            // The observer records each insert and removal with its start position, so "+3" then
            // "-3" means the typing row went in at index 3, after the three existing rows, and
            // came out from there.
            @Override public void onItemRangeInserted(int start, int count) { notices.add("+" + start); }
            @Override public void onItemRangeRemoved(int start, int count) { notices.add("-" + start); }
        });
        com.galsalio.sdk.ui.chat.views.lib.ChatViewListAdapter rows = (com.galsalio.sdk.ui.chat.views.lib.ChatViewListAdapter) messages.getAdapter();
        rows.setTyping(true);
        idle();
        rows.setTyping(false);
        assertEquals(Arrays.asList("+3", "-3"), notices);
        type(bobChat, "Hi Alice");
        await(() -> sent(bob, alice).size() == 1);

        // Bob blocks Alice from the chat's actions: what she sends next is not delivered.
        shadowOf(bobChat).clickMenuItem(R.id.action_user_chat_toolbar);
        // The toolbar action opens a popup, taken here as the latest the app's shadow recorded,
        // and its block item is pressed.
        PopupWindow actions = shadowOf(app).getLatestPopupWindow();
        actions.getContentView().findViewById(R.id.chat_block_user).performClick();
        assertTrue(ChatClient.getInstance().isUserBlocked(alice));
        // The block shows locally at once but reaches Bob's ChatStatus row on the server
        // asynchronously, so the row is polled, and any query error counts as not yet saved.
        await(() -> {
            try {
                List<?> blocked = ParseQuery.getQuery("ChatStatus").whereEqualTo("username", bob).getFirst().getList("blocked");
                return blocked != null && blocked.contains(alice);
            } catch (Exception e) {
                return false;
            }
        });

        logIn(alice);
        Activity again = openChat(new Intent(app, ChatUserActivity.class).putExtra(ChatUserActivity.EXTRA_EXTERNAL_USER, bob));
        // Taking the time before the send lets the await tell a fresh typing update from an old
        // one.
        final long before = System.currentTimeMillis();
        type(again, "Are you there?");
        // typing stops after the send, so alice's status shows it once the send is done
        await(() -> {
            try {
                ParseObject status = ParseQuery.getQuery("ChatStatus").whereEqualTo("username", alice).getFirst();
                return "".equals(status.getString("typingTo")) && status.getLong("typingAt") >= before;
            } catch (Exception e) {
                return false;
            }
        });
        // Still two messages: the one Alice sent after the block was not stored for Bob.
        assertEquals(2, sent(alice, bob).size());
    }

    /** A link to a video this device keeps goes out as that video, even when the chat is left before the lookup is back. */
    @Test
    public void aVideoLinkSentJustBeforeLeavingTheChatGoesOutAsTheVideo() throws Exception {
        final String bob = ParseTestSupport.signUp("bob");
        final String alice = ParseTestSupport.signUp("alice");
        logIn(alice);
        String link = "http://monster.clipshare.example/linkvideo1";
        // The local video row is matched by its shareUrl, and its hdUrl is the address the message
        // is expected to carry.
        ContentValues video = new ContentValues();
        video.put("hash", "linkvideo1");
        video.put("shareUrl", link);
        video.put("hdUrl", "http://127.0.0.1:8080/media/linkvideo1.mp4");
        app.getContentResolver().insert(GalsalioTable.Video.getContentUri(app), video);

        ActivityController<ChatUserActivity> chat = Robolectric.buildActivity(ChatUserActivity.class,
                new Intent(app, ChatUserActivity.class).putExtra(ChatUserActivity.EXTRA_EXTERNAL_USER, bob)).setup();
        idle();
        type(chat.get(), link);
        // The chat is destroyed right after the send, before the lookup can return, so the message
        // must still go out once the activity is gone.
        chat.pause().stop().destroy();
        await(() -> sent(alice, bob).size() == 1);
        // The message is sent as a video, type "v" with the stored hdUrl, and not as the typed
        // link text.
        assertEquals("v", sent(alice, bob).get(0).getString("msgType"));
        assertEquals("http://127.0.0.1:8080/media/linkvideo1.mp4", sent(alice, bob).get(0).getString("url"));
    }
}
