/*
 * A singleton ties together two paths, and both need init to have set a user. init schedules poll
 * on a one-thread executor. Each round refreshes this user's lastSeen, passes new messages from
 * receiveMessages to store, and reads the status of each peer that has a registered user listener.
 * Outgoing messages go through send, which stores them locally first and then saves and pushes
 * them on the chat thread. Typing, read and block changes go through updateStatus, which edits the
 * single status object cached by ownStatus. The listener registries and the typing, online and
 * read maps are guarded by the instance lock, and dispatch delivers every event on the main
 * thread.
 */
package com.galsalio.sdk.chat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galsalio.sdk.chat.models.ChatMessage;
import com.galsalio.sdk.chat.models.ChatUser;
import com.galsalio.sdk.content.VideoRestAPI;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.ChatDatabaseHelper;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.VideoData;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The chat of the logged-in user with other users, on the app's Parse backend.
 * <p>
 * Messages are "ChatMessage" objects (from, to, converseId, msgId, msg, msgType, url, thumb,
 * isTransparent, source), readable by their two users. Each user has one "ChatStatus" object
 * (username, lastSeen, typingTo, typingAt, readAt {peer: time}, blocked [names]), readable by all
 * and written by its user. While started, the client polls every {@link #POLL_INTERVAL_MS} for
 * messages addressed to its user, newer than the last one received, and for the status of the
 * users whose chat is open. New messages are stored in the provider's chat tables, counted on the
 * chat badge unless their chat is open, announced with the broadcast {@link #ACTION_NEW_MESSAGE}
 * and handed to the listeners on the main thread. A sent message is also pushed to its recipient
 * through the push relay.
 * <p>
 * Blocking: messages from a user this user blocked are never delivered: the sender does not
 * store or push them, and the receiver drops any that still arrive.
 */
public class ChatClient {

    private static final String TAG = DefaultLogger.makeLogTag(ChatClient.class);

    public static final String ACTION_NEW_MESSAGE = "com.galsalio.sdk.chat.newmsg";
    static final String MESSAGE_CLASS = "ChatMessage";
    static final String STATUS_CLASS = "ChatStatus";
    static final long POLL_INTERVAL_MS = 3000;
    /**
     * At most this many messages are taken per round. The cursor only moves up to the last one
     * taken, so any rest waits for the next round.
     */
    static final int POLL_LIMIT = 100;
    /**
     * A peer whose lastSeen is newer than this counts as online. poll rewrites its own lastSeen
     * about every third of this (20 s), so peers see about three refreshes per window.
     */
    static final long ONLINE_WINDOW_MS = 60000;
    /**
     * A typingTo mark older than this is ignored, so a peer who never clears it stops showing as
     * typing after 15 s.
     */
    static final long TYPING_WINDOW_MS = 15000;
    /**
     * Keys in this file are per user: "since_<name>" holds the message cursor and "blocked_<name>"
     * the block list.
     */
    private static final String PREFS = "galsalio_chat";

    private static ChatClient sInstance;

    public static synchronized ChatClient getInstance() {
        if (sInstance == null) {
            sInstance = new ChatClient();
        }
        return sInstance;
    }

    /**
     * The old client stops polling before it is dropped. The next getInstance builds a fresh
     * client with no listeners and no cached status.
     */
    public static synchronized void clearInstance() {
        if (sInstance != null) {
            sInstance.deinit();
        }
        sInstance = null;
    }

    /** Chat events, always called on the main thread. Each listener filters the users it shows. */
    public interface ChatEventListener {
        void onTypingStatusChanged(String uname, boolean isTyping);

        /** lastSeen is 0 while the user is online, else the time last seen; -1 when unknown. */
        void onOnlineStatusChanged(String uname, long lastSeen);

        /** A conversation got a new message. */
        void onUserMsgReceived(ChatUser chatUser);

        void onUserMsgRead(String convId, String uname, Long readTimeStamp);

        void onUserMsgReceived(String convId, String uname, String msgId, ChatMessage msg);

        void onUserConvDeleted(String convId, String uname);
    }

    /**
     * This is the application context set by init. It stays null before init, which
     * getBlockedUsers, setBlocked and fetchChatUsers check for.
     */
    private Context mContext;
    private String mUsername;
    private ScheduledExecutorService mExecutor;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Listeners per peer name. A key is present only while at least one listener stays registered
     * for it. isChatOpen and poll treat that key as "chat open".
     */
    private final Map<String, List<ChatEventListener>> mUserListeners = new HashMap<>();
    private final List<ChatEventListener> mMessageListeners = new ArrayList<>();
    /**
     * The typing, online and read maps keep the last value seen for each peer, so updatePeerStatus
     * fires an event only when a value changes.
     */
    private final Map<String, Boolean> mTyping = new HashMap<>();
    private final Map<String, Long> mOnline = new HashMap<>();
    private final Map<String, Long> mReadAt = new HashMap<>();
    /**
     * This user's status object, cached across rounds. init resets it so a new user never writes
     * to the previous user's object.
     */
    private ParseObject mStatus;
    /**
     * Starts at 0, so the first round always writes lastSeen.
     */
    private long mLastSeenSent;

    /** Starts the chat of this user; again for the same user it changes nothing. */
    public synchronized void init(Context context, String username) {
        // When the same user is already running, nothing is restarted. A different user, or a
        // stopped client, falls through to a full restart.
        if (mExecutor != null && username.equals(mUsername)) {
            return;
        }
        // The old user's task must stop first, or it would keep polling alongside the new one.
        deinit();
        // The application context is kept so that the long-lived singleton holds no activity.
        mContext = context.getApplicationContext();
        mUsername = username;
        mStatus = null;
        mExecutor = new ScheduledThreadPoolExecutor(1);
        // The first round runs at once. Each later round starts 3 s after the previous one ends,
        // so slow rounds never overlap.
        mExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // An exception escaping a fixed-delay task would cancel all its later runs, so
                // each failure is logged and polling goes on.
                try {
                    poll();
                } catch (Exception e) {
                    DefaultLogger.e(TAG, "chat poll failed - " + e);
                }
            }
        }, 0, POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    /** Stops polling and drops the pending work; listeners stay, and later work still runs. */
    public synchronized void deinit() {
        if (mExecutor != null) {
            // shutdownNow interrupts the running round and discards the queued sends and status
            // writes.
            mExecutor.shutdownNow();
            mExecutor = null;
        }
    }

    /**
     * id may be a username or a message id. A message id is looked up among stored messages and
     * matches when this user sent it.
     */
    public boolean isCurrentUser(String id) {
        if (mUsername == null || id == null) {
            return false;
        }
        if (mUsername.equals(id)) {
            return true;
        }
        ChatMessage msg = ChatDatabaseHelper.getMessage(mContext, id);
        return msg != null && mUsername.equals(msg.getUserId());
    }

    /** The same id on both sides: the two names in order. */
    public static String getConversationId(String user1, String user2) {
        // Ordering the names makes both sides build the same id: ("bob", "amy") and ("amy", "bob")
        // both give "amy|bob".
        return user1.compareTo(user2) < 0 ? user1 + "|" + user2 : user2 + "|" + user1;
    }

    private String convId(String peer) {
        return getConversationId(mUsername, peer);
    }

    // ------------------------------------------------ listeners

    public synchronized void listenForUserEvents(String uname, ChatEventListener listener) {
        List<ChatEventListener> list = mUserListeners.get(uname);
        if (list == null) {
            mUserListeners.put(uname, list = new ArrayList<>());
        }
        // Registering the same listener twice for one peer is ignored.
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public synchronized void removeListener(String uname, ChatEventListener listener) {
        List<ChatEventListener> list = mUserListeners.get(uname);
        if (list != null) {
            list.remove(listener);
            // Removing the last listener closes the chat. Its incoming messages count as unread
            // again, and its status is no longer polled.
            if (list.isEmpty()) {
                mUserListeners.remove(uname);
            }
        }
    }

    public synchronized void listenForUserMessageEvents(ChatEventListener listener) {
        if (!mMessageListeners.contains(listener)) {
            mMessageListeners.add(listener);
        }
    }

    public synchronized void deregisterForUserMessageEvents(ChatEventListener listener) {
        mMessageListeners.remove(listener);
    }

    private synchronized boolean isChatOpen(String uname) {
        return mUserListeners.containsKey(uname);
    }

    private interface Event {
        void fire(ChatEventListener l);
    }

    /**
     * Every listener gets every event, so a listener registered under several peers, or also as a
     * message listener, is called once per registration.
     */
    private void dispatch(final Event event) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<ChatEventListener> all = new ArrayList<>();
                // The listeners are copied under the lock and called outside it, so a listener may
                // register or remove listeners while it handles an event.
                synchronized (ChatClient.this) {
                    for (List<ChatEventListener> list : mUserListeners.values()) {
                        all.addAll(list);
                    }
                    all.addAll(mMessageListeners);
                }
                for (ChatEventListener l : all) {
                    event.fire(l);
                }
            }
        });
    }

    // ------------------------------------------------ sending

    public void sendMessage(String uname, String message, String source) {
        send(uname, newMessage(uname, message, "t"), source);
    }

    public void sendVideoMessage(String uname, VideoData video, String source, String title) {
        ChatMessage msg = newMessage(uname, title, "v");
        // Uses the final remote video when there is one, else the preview.
        String url = video.getRemoteFinalVideoUrl() != null ? video.getRemoteFinalVideoUrl() : video.getPreviewUrl();
        String thumb = video.getThumbBackground();
        // Only an http thumbnail is sent, and local thumbnail paths are dropped. The message is
        // marked transparent when the video has an alpha url.
        msg.setVideo(url, thumb != null && thumb.startsWith("http") ? thumb : null, video.getAlphaUrl() != null);
        send(uname, msg, source);
    }

    private ChatMessage newMessage(String uname, String text, String type) {
        // A random UUID is the message id on both sides. The timestamp here is the sender's clock,
        // while the receiver uses the server's createdAt.
        return new ChatMessage(UUID.randomUUID().toString(), mUsername, convId(uname), text, type, System.currentTimeMillis());
    }

    /** Stores and shows the message at once; saving and pushing run in the background. */
    private void send(final String uname, final ChatMessage msg, final String source) {
        // Without a user or a recipient, nothing is stored or sent.
        if (mUsername == null || TextUtils.isEmpty(uname)) {
            return;
        }
        // The message is stored and dispatched before any network call, so the chat shows it at
        // once even if saving fails later.
        store(uname, msg, false);
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ParseObject status = findStatus(uname);
                    // The recipient's public status lists the names it blocked. When this user is
                    // on it, the message stays only on this device.
                    if (status != null && status.getList("blocked") != null && status.getList("blocked").contains(mUsername)) {
                        DefaultLogger.d(TAG, "blocked by " + uname + ", not delivered - " + msg);
                        return;
                    }
                    // getFirst throws a ParseException when no user has that name, and the catch
                    // below logs it.
                    ParseUser to = ParseUser.getQuery().whereEqualTo("username", uname).getFirst();
                    ParseObject obj = new ParseObject(MESSAGE_CLASS);
                    obj.put("from", mUsername);
                    obj.put("to", uname);
                    obj.put("converseId", msg.getConverseId());
                    obj.put("msgId", msg.getId());
                    obj.put("msg", msg.getMsg());
                    obj.put("msgType", msg.getMsgType());
                    obj.put("isTransparent", msg.getIsTransparent());
                    if (msg.getUrl() != null) obj.put("url", msg.getUrl());
                    if (msg.getThumb() != null) obj.put("thumb", msg.getThumb());
                    if (source != null) obj.put("source", source);
                    ParseACL acl = new ParseACL(ParseUser.getCurrentUser());
                    // The owner keeps full access and the recipient gets read access only.
                    acl.setReadAccess(to, true);
                    obj.setACL(acl);
                    obj.save();
                    // The push is skipped when the SDK context is not initialized. The message is
                    // still saved, and the recipient's poll finds it.
                    if (GalsalioContext.isInitialized()) {
                        new VideoRestAPI(GalsalioContext.config().generateNetworkConfig())
                                .pushChatEvent(mUsername, msg, Collections.singletonList(uname));
                    }
                } catch (ParseException e) {
                    DefaultLogger.e(TAG, "message not sent - " + msg + " - " + e);
                }
            }
        });
    }

    /** Runs the work on the chat thread; after deinit, on a thread of its own. */
    private synchronized void execute(Runnable r) {
        if (mExecutor != null) {
            mExecutor.execute(r);
        } else {
            new Thread(r).start();
        }
    }

    /** Stores a message of the chat with uname and hands it to the listeners. */
    private boolean store(final String uname, final ChatMessage msg, boolean incoming) {
        final String convId = msg.getConverseId();
        ChatDatabaseHelper.addMessage(mContext, msg);
        ChatUser conv = ChatDatabaseHelper.getConversation(mContext, convId);
        if (conv == null) {
            conv = new ChatUser(convId, uname);
        }
        conv.setLastMsg(msg);
        // Outgoing messages never count as unread. Incoming ones count only when no listener is
        // registered for the sender.
        boolean unread = incoming && !isChatOpen(uname);
        if (unread) {
            conv.unreadCount++;
        }
        ChatDatabaseHelper.addConversation(mContext, conv);
        if (unread) {
            // The badge goes up by one for each unread message.
            new ChatBadgeController(mContext).updateChatNotiCount(true, 1);
        }
        final ChatUser chatUser = conv;
        dispatch(new Event() {
            public void fire(ChatEventListener l) {
                // Each listener gets both overloads for the same message.
                l.onUserMsgReceived(convId, uname, msg.getId(), msg);
                l.onUserMsgReceived(chatUser);
            }
        });
        // The return value tells whether the message counted as unread, which receiveMessages uses
        // to decide on the broadcast.
        return unread;
    }

    // ------------------------------------------------ receiving

    /** One round: own status, new messages, the status of the users whose chat is open. */
    void poll() throws ParseException {
        String me = mUsername;
        // The round is skipped when no Parse user is logged in or the logged-in user differs from
        // the chat user, so nothing is read or written under another account.
        if (me == null || ParseUser.getCurrentUser() == null || !me.equals(ParseUser.getCurrentUser().getUsername())) {
            return;
        }
        long now = System.currentTimeMillis();
        // ONLINE_WINDOW_MS / 3 = 20000 ms, so lastSeen is written about once every 20 s instead of
        // every 3 s. The write runs in the background so the round does not wait for it.
        if (now - mLastSeenSent > ONLINE_WINDOW_MS / 3) {
            ParseObject status = ownStatus();
            status.put("lastSeen", now);
            status.saveInBackground();
            mLastSeenSent = now;
        }
        receiveMessages();
        Set<String> open;
        synchronized (this) {
            // The names are copied under the lock so the network query below runs without holding
            // it.
            open = new HashSet<>(mUserListeners.keySet());
        }
        if (!open.isEmpty()) {
            // One query covers all open peers. A peer without a status object gets no update and
            // stays at -1 in getOnlineStatus.
            for (ParseObject status : ParseQuery.getQuery(STATUS_CLASS).whereContainedIn("username", open).find()) {
                updatePeerStatus(status, now);
            }
        }
    }

    private void receiveMessages() throws ParseException {
        SharedPreferences prefs = prefs();
        String sinceKey = "since_" + mUsername;
        ParseQuery<ParseObject> query = ParseQuery.getQuery(MESSAGE_CLASS).whereEqualTo("to", mUsername)
                .orderByAscending("createdAt").setLimit(POLL_LIMIT);
        // The cursor is stored per user and survives restarts. At 0 the query starts from the
        // oldest message addressed to this user, up to POLL_LIMIT.
        long since = prefs.getLong(sinceKey, 0);
        if (since > 0) {
            query.whereGreaterThan("createdAt", new Date(since));
        }
        int newUnread = 0;
        for (ParseObject obj : query.find()) {
            String from = obj.getString("from");
            // The cursor moves past messages from blocked senders too, so dropped messages are not
            // fetched again.
            since = obj.getCreatedAt().getTime();
            if (!isUserBlocked(from)) {
                // The conversation id is built locally from the sender's name, and the timestamp
                // is the server's createdAt.
                ChatMessage msg = new ChatMessage(obj.getString("msgId"), from, convId(from), obj.getString("msg"),
                        obj.getString("msgType"), since);
                // A missing isTransparent reads as 0, which means not transparent.
                msg.setVideo(obj.getString("url"), obj.getString("thumb"), obj.getInt("isTransparent") == 1);
                if (store(from, msg, true)) {
                    newUnread++;
                }
            }
            // The cursor is saved after each message, so a failure partway through resumes after
            // the last one stored.
            prefs.edit().putLong(sinceKey, since).apply();
        }
        // At most one broadcast per round, sent only when some message counted as unread.
        // setPackage keeps it inside this app.
        if (newUnread > 0) {
            mContext.sendBroadcast(new Intent(ACTION_NEW_MESSAGE).setPackage(mContext.getPackageName()));
        }
    }

    private void updatePeerStatus(ParseObject status, long now) {
        final String uname = status.getString("username");
        // A peer counts as typing only while its typingTo names this user and its mark is under 15
        // s old.
        final boolean typing = mUsername.equals(status.getString("typingTo")) && now - status.getLong("typingAt") < TYPING_WINDOW_MS;
        long lastSeen = status.getLong("lastSeen");
        // lastSeen 0 (never written) gives -1. lastSeen 10 s ago gives 0, meaning online. lastSeen
        // 5 min ago gives that lastSeen time itself.
        final long online = lastSeen == 0 ? -1 : now - lastSeen < ONLINE_WINDOW_MS ? 0 : lastSeen;
        JSONObject readAt = status.getJSONObject("readAt");
        // This is the time the peer recorded for having read this user's messages, or 0 when none
        // is recorded.
        final long read = readAt == null ? 0 : readAt.optLong(mUsername);
        synchronized (this) {
            // put returns the previous value, which is null the first time a peer is seen, so the
            // first status of each peer always fires.
            if (!Boolean.valueOf(typing).equals(mTyping.put(uname, typing))) {
                dispatch(new Event() {
                    public void fire(ChatEventListener l) {
                        l.onTypingStatusChanged(uname, typing);
                    }
                });
            }
            if (!Long.valueOf(online).equals(mOnline.put(uname, online))) {
                dispatch(new Event() {
                    public void fire(ChatEventListener l) {
                        l.onOnlineStatusChanged(uname, online);
                    }
                });
            }
            // A read time fires only when it is set and differs from the last one seen.
            if (read > 0 && !Long.valueOf(read).equals(mReadAt.put(uname, read))) {
                dispatch(new Event() {
                    public void fire(ChatEventListener l) {
                        l.onUserMsgRead(convId(uname), uname, read);
                    }
                });
            }
        }
    }

    public synchronized boolean isTyping(String uname) {
        return Boolean.TRUE.equals(mTyping.get(uname));
    }

    /** 0 while online, else the time last seen; -1 when not known yet. */
    public synchronized long getOnlineStatus(String uname) {
        Long online = mOnline.get(uname);
        return online == null ? -1 : online;
    }

    // ------------------------------------------------ own status: typing, read, blocked

    private ParseObject findStatus(String uname) throws ParseException {
        List<ParseObject> list = ParseQuery.getQuery(STATUS_CLASS).whereEqualTo("username", uname).setLimit(1).find();
        // Returns null when the user has no status object yet.
        return list.isEmpty() ? null : list.get(0);
    }

    /** This user's status object, made on first use. Called off the main thread only. */
    private ParseObject ownStatus() throws ParseException {
        // The first call looks the object up. When the user has none, it creates one readable by
        // all, seeds its blocked list from the local prefs and saves it at once.
        if (mStatus == null) {
            mStatus = findStatus(mUsername);
            if (mStatus == null) {
                mStatus = new ParseObject(STATUS_CLASS);
                mStatus.put("username", mUsername);
                ParseACL acl = new ParseACL(ParseUser.getCurrentUser());
                acl.setPublicReadAccess(true);
                mStatus.setACL(acl);
                mStatus.put("blocked", new ArrayList<>(getBlockedUsers()));
                mStatus.save();
            }
        }
        return mStatus;
    }

    private interface StatusChange {
        void apply(ParseObject status) throws Exception;
    }

    /**
     * The change and the save run together on the chat thread. A failure is only logged, and the
     * local changes made before the call remain.
     */
    private void updateStatus(final StatusChange change) {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ParseObject status = ownStatus();
                    change.apply(status);
                    status.save();
                } catch (Exception e) {
                    DefaultLogger.e(TAG, "chat status not saved - " + e);
                }
            }
        });
    }

    public void setTypingStatus(final String uname, final boolean isTyping) {
        updateStatus(new StatusChange() {
            public void apply(ParseObject status) {
                // An empty typingTo clears the mark, since it then matches no peer's name.
                status.put("typingTo", isTyping ? uname : "");
                status.put("typingAt", System.currentTimeMillis());
            }
        });
    }

    /**
     * The chat with uname is read up to msg (now when null): its unread messages leave the badge,
     * and uname is told the time.
     */
    public void sendReadMessageForUser(final String uname, ChatMessage msg) {
        if (mUsername == null || uname == null) {
            return;
        }
        ChatUser conv = ChatDatabaseHelper.getConversation(mContext, convId(uname));
        // Example: msg with timestamp 1000 gives time 1000. A null msg, or one without a
        // timestamp, gives the current time.
        final long time = msg != null && msg.getTimestamp() != null ? msg.getTimestamp() : System.currentTimeMillis();
        // Nothing is written unless something is unread or the read time would move forward, so
        // repeated calls stay local and cheap.
        if (conv != null && (conv.unreadCount > 0 || conv.getLastReadTimeStamp() < time)) {
            // The badge is lowered by the conversation's unread count before that count is reset.
            new ChatBadgeController(mContext).updateChatNotiCount(false, conv.unreadCount);
            conv.unreadCount = 0;
            // max keeps the stored read time from moving backwards.
            conv.setLastReadTimeStamp(Math.max(time, conv.getLastReadTimeStamp()));
            ChatDatabaseHelper.updateConversation(mContext, conv);
            updateStatus(new StatusChange() {
                public void apply(ParseObject status) throws Exception {
                    JSONObject readAt = status.getJSONObject("readAt");
                    readAt = readAt == null ? new JSONObject() : readAt;
                    // The remote read time only rises, so a late write with an older time never
                    // lowers what peers see.
                    if (readAt.optLong(uname) < time) {
                        readAt.put(uname, time);
                        status.put("readAt", readAt);
                    }
                }
            });
        }
    }

    /** Deletes the chat with uname on this device. */
    public void deleteConversations(final String uname) {
        final String convId = convId(uname);
        ChatUser conv = ChatDatabaseHelper.getConversation(mContext, convId);
        if (conv != null) {
            // The badge is lowered first, while the conversation row still holds its unread count.
            new ChatBadgeController(mContext).updateChatNotiCount(false, conv.unreadCount);
        }
        // Only this device's copy is deleted. The server messages stay, but the cursor is already
        // past them, so they are not fetched again.
        ChatDatabaseHelper.deleteMessages(mContext, convId);
        ChatDatabaseHelper.deleteConversation(mContext, convId);
        dispatch(new Event() {
            public void fire(ChatEventListener l) {
                l.onUserConvDeleted(convId, uname);
            }
        });
    }

    /** The conversations of this user, newest first. */
    public List<ChatUser> fetchChatUsers() {
        // Returns an empty list before init.
        return mContext == null ? new ArrayList<ChatUser>() : ChatDatabaseHelper.getConversations(mContext);
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private Set<String> getBlockedUsers() {
        return mContext == null ? new HashSet<String>() : prefs().getStringSet("blocked_" + mUsername, new HashSet<String>());
    }

    public boolean isUserBlocked(String uname) {
        return getBlockedUsers().contains(uname);
    }

    public void blockUser(String uname) {
        setBlocked(uname, true);
    }

    public void unblockUser(String uname) {
        setBlocked(uname, false);
    }

    private void setBlocked(String uname, boolean blocked) {
        if (mContext == null) {
            return;
        }
        // The set is copied before it is changed, because a set returned by SharedPreferences must
        // not be modified.
        final Set<String> set = new HashSet<>(getBlockedUsers());
        // add and remove return false when the set did not change, so nothing is written in that
        // case.
        if (blocked ? set.add(uname) : set.remove(uname)) {
            // commit writes synchronously, so the next isUserBlocked already sees the change.
            prefs().edit().putStringSet("blocked_" + mUsername, set).commit();
            updateStatus(new StatusChange() {
                public void apply(ParseObject status) {
                    // The whole local list replaces the server one. send reads that list on the
                    // sender's side to hold back messages.
                    status.put("blocked", new ArrayList<>(set));
                }
            });
        }
    }
}
