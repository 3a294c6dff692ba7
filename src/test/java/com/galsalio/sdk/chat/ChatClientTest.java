/*
 * Runs the chat client against a Parse backend with two users, alice and bob, signed up in each
 * setUp. become switches the logged-in user and wipes the local message and conversation tables,
 * so each user starts like a new device. Messages are saved straight to the server with arrive,
 * and tests wait with ParseTestSupport.await until the client's polling catches up, measured by
 * the "since_" timestamp it keeps in shared preferences. The assertions read local state through
 * ChatDatabaseHelper and ChatBadgeController, the broadcasts Robolectric records, the events a
 * Recorder hears, and server rows queried with ParseQuery. tearDown deinits the client and clears
 * its singleton.
 */
package com.galsalio.sdk.chat;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.galsalio.sdk.chat.models.ChatMessage;
import com.galsalio.sdk.chat.models.ChatUser;
import com.galsalio.sdk.db.ChatDatabaseHelper;
import com.galsalio.sdk.db.ChatTable;
import com.galsalio.sdk.ui.profiles.ParseTestSupport;
import com.galsalio.zoobecam.config.Galsalio2Init;
import com.parse.ParseACL;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;

import static com.galsalio.sdk.ui.profiles.ParseTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the chat rests on: delivery and the unread count, blocking, the partner's status. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ChatClientTest {

    private Application app;
    private ChatClient client;
    private String alice, bob;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Galsalio2Init.init(app);
        // Logs out any session left from an earlier test, so the sign-ups are not made under
        // another user.
        if (ParseUser.getCurrentUser() != null) ParseUser.logOut();
        bob = ParseTestSupport.signUp("bob");
        // After setUp, alice is the logged-in user; this is the session arrive saves under until a
        // test calls become.
        ParseUser.logOut();
        alice = ParseTestSupport.signUp("alice");
        client = ChatClient.getInstance();
    }

    @After
    public void tearDown() {
        client.deinit();
        ChatClient.clearInstance();
    }

    /** Logs in as user and starts the chat client for them, on a device of their own. */
    private void become(String user) throws Exception {
        ParseUser.logOut();
        ParseUser.logIn(user, "secret1");
        // With both tables emptied, the client can rebuild a conversation only from what it polls
        // from the server.
        app.getContentResolver().delete(ChatTable.Message.getContentUri(app), null, null);
        app.getContentResolver().delete(ChatTable.Conversation.getContentUri(app), null, null);
        client.init(app, user);
    }

    private static int count(String from, String to) {
        try {
            // The exception is wrapped so the count can be used inside an await lambda.
            return ParseQuery.getQuery(ChatClient.MESSAGE_CLASS).whereEqualTo("from", from).whereEqualTo("to", to).count();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A message from one user to another as it reaches the server (readable by all). */
    private static ParseObject arrive(String from, String to, String text) throws Exception {
        ParseObject msg = new ParseObject(ChatClient.MESSAGE_CLASS);
        msg.put("from", from);
        msg.put("to", to);
        // Adding nanoTime gives two arrivals with the same sender and text distinct ids.
        msg.put("msgId", from + text + System.nanoTime());
        msg.put("msg", text);
        msg.put("msgType", "t");
        ParseACL acl = new ParseACL();
        acl.setPublicReadAccess(true);
        msg.setACL(acl);
        msg.save();
        return msg;
    }

    /** Waits until the client polled past this message. */
    private void polledPast(ParseObject msg) {
        // Only bob's "since_" key is read, so this measures how far bob's client has polled,
        // compared with the server's creation time of the message.
        long time = msg.getCreatedAt().getTime();
        await(() -> app.getSharedPreferences("galsalio_chat", 0).getLong("since_" + bob, 0) >= time);
    }

    private static ParseObject status(String user) {
        try {
            // getFirst throws when there is no row; returning null lets await conditions retry
            // until the status row exists.
            return ParseQuery.getQuery(ChatClient.STATUS_CLASS).whereEqualTo("username", user).getFirst();
        } catch (Exception e) {
            return null;
        }
    }

    private ChatUser conversation() {
        return ChatDatabaseHelper.getConversation(app, ChatClient.getConversationId(alice, bob));
    }

    private int newMessageBroadcasts() {
        int n = 0;
        // Counts every new-message broadcast sent since the test began, not only the latest one.
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (ChatClient.ACTION_NEW_MESSAGE.equals(i.getAction())) n++;
        return n;
    }

    /** Records what the listener hears. */
    private static class Recorder implements ChatClient.ChatEventListener {
        final List<String> events = new ArrayList<>();
        public void onTypingStatusChanged(String uname, boolean isTyping) { events.add("typing " + uname + " " + isTyping); }
        public void onOnlineStatusChanged(String uname, long lastSeen) { events.add("online " + uname + " " + lastSeen); }
        public void onUserMsgReceived(ChatUser chatUser) { }
        public void onUserMsgRead(String convId, String uname, Long ts) { events.add("read " + uname); }
        public void onUserMsgReceived(String convId, String uname, String msgId, ChatMessage msg) { events.add("msg " + uname + " " + msg.getMsg()); }
        public void onUserConvDeleted(String convId, String uname) { }
    }

    @Test
    public void messagesOfAClosedChatCountOnceAnOpenChatTakesThemAndReadingClearsThem() throws Exception {
        arrive(alice, bob, "one");
        arrive(alice, bob, "two");
        become(bob);
        ChatBadgeController badge = new ChatBadgeController(app);
        // Both messages arrive in one poll, and the test waits for the count and the broadcast
        // together.
        await(() -> badge.getChatUnreadCount() == 2 && newMessageBroadcasts() > 0); // the broadcast follows the count
        shadowOf(Looper.getMainLooper()).idle(); // hands out the events of the first two
        assertEquals(2, conversation().unreadCount);
        assertEquals("two", conversation().getLastMsg().getMsg());
        assertEquals(alice, conversation().getUserName());
        // Two messages taken in one poll produce a single broadcast.
        assertEquals(1, newMessageBroadcasts());
        // The last message is from alice, so its id is not treated as the current user's.
        assertFalse(client.isCurrentUser(conversation().getLastMsg().getId()));

        Recorder open = new Recorder();
        // Once a listener for alice is registered, the next two messages go to that open chat: the
        // unread count stays 2 and the broadcast count stays 1, yet all four messages are stored
        // locally.
        client.listenForUserEvents(alice, open);
        arrive(alice, bob, "three");
        // "three" is saved before "four", so polling past "four" covers both.
        polledPast(arrive(alice, bob, "four"));
        await(() -> open.events.contains("msg " + alice + " four"));
        // Exactly two message events, for "three" and "four"; the first two were handed out before
        // the listener existed.
        assertEquals(2, open.events.stream().filter(e -> e.startsWith("msg ")).count());
        assertEquals(2, badge.getChatUnreadCount());
        assertEquals(1, newMessageBroadcasts());
        assertEquals(4, ChatDatabaseHelper.getMessages(app, ChatClient.getConversationId(alice, bob)).size());

        // The counts are checked straight afterwards without a wait, so marking as read must
        // update them before the call returns.
        client.sendReadMessageForUser(alice, null);
        assertEquals(0, badge.getChatUnreadCount());
        assertEquals(0, conversation().unreadCount);
    }

    @Test
    public void aBlockedUsersMessagesAreNotDelivered() throws Exception {
        become(bob);
        client.blockUser(alice);
        // Waits until bob's status row on the server lists alice as blocked.
        await(() -> status(bob) != null && status(bob).getList("blocked") != null && status(bob).getList("blocked").contains(alice));

        // a message that reaches the server anyway is dropped by the receiver
        ParseObject around = arrive(alice, bob, "around the block");
        Recorder all = new Recorder();
        client.listenForUserMessageEvents(all);
        // Once bob has polled past the message, nothing may appear: no conversation, no event, no
        // unread count and no broadcast.
        polledPast(around);
        assertEquals(null, conversation());
        assertTrue(all.events.isEmpty());
        assertEquals(0, new ChatBadgeController(app).getChatUnreadCount());
        assertEquals(0, newMessageBroadcasts());

        // the sender's client does not store a message for a user who blocked it
        become(alice);
        // The typingAt check is made against this time, so only a typing save made during this
        // test counts.
        long before = System.currentTimeMillis();
        client.sendMessage(bob, "blocked", null);
        client.setTypingStatus(bob, false); // saved after the send is done
        await(() -> status(alice) != null && status(alice).getLong("typingAt") >= before);
        // The send leaves no row on the server, yet the message is still kept in alice's local
        // table as one row.
        assertEquals(0, ParseQuery.getQuery(ChatClient.MESSAGE_CLASS).whereEqualTo("msg", "blocked").whereEqualTo("from", alice).count());
        assertEquals(1, ChatDatabaseHelper.getMessages(app, ChatClient.getConversationId(alice, bob)).size());
    }

    /** A message sent once the last screen is gone, as a late video-link lookup does, still goes out. */
    @Test
    public void aMessageSentAfterTheChatStoppedReachesItsRecipient() throws Exception {
        become(alice);
        // The client is deinit before the send; the wait then shows the message still reaches the
        // server as one row.
        client.deinit();
        client.sendMessage(bob, "late", null);
        await(() -> count(alice, bob) == 1);
    }

    @Test
    public void anOpenChatFollowsThePartnersTypingOnlineAndReadStatus() throws Exception {
        // The message from alice gives bob a conversation to mark as read.
        arrive(alice, bob, "hi");
        become(bob);
        await(() -> conversation() != null);
        client.sendReadMessageForUser(alice, null);
        client.setTypingStatus(alice, true);
        // Both the read mark and the typing flag are written to bob's status row, as typingTo and
        // as a readAt key for alice.
        await(() -> status(bob) != null && alice.equals(status(bob).getString("typingTo"))
                && status(bob).getJSONObject("readAt") != null && status(bob).getJSONObject("readAt").has(alice));

        become(alice);
        Recorder open = new Recorder();
        client.listenForUserEvents(bob, open);
        // As alice, the open chat must report all three of bob's states from that status row:
        // typing, online with value 0, and read.
        await(() -> open.events.contains("typing " + bob + " true") && open.events.contains("online " + bob + " 0")
                && open.events.contains("read " + bob));
        assertTrue(client.isTyping(bob));
        assertEquals(0, client.getOnlineStatus(bob));
    }
}
