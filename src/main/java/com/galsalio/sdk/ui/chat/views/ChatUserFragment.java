package com.galsalio.sdk.ui.chat.views;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.chat.ChatBadgeController;
import com.galsalio.sdk.chat.ChatClient;
import com.galsalio.sdk.chat.models.ChatMessage;
import com.galsalio.sdk.chat.models.ChatUser;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.ChatDatabaseHelper;
import com.galsalio.sdk.db.GalsalioTable;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.models.GalsalioUser;
import com.galsalio.sdk.ui.base.BaseFragment;
import com.galsalio.sdk.ui.chat.utils.ChatUtils;
import com.galsalio.sdk.ui.chat.views.lib.ChatListener;
import com.galsalio.sdk.ui.chat.views.lib.ChatView;
import com.galsalio.sdk.utils.MaterialAnimations;

import java.util.ArrayList;

/**
 * Chat screen for one user, named by the "EXTRA_EXTERNAL_USER" intent extra. It receives
 * ChatClient events only between onStart and onStop.
 */
public class ChatUserFragment extends BaseFragment implements ChatClient.ChatEventListener {

    private static final String TAG = DefaultLogger.makeLogTag(ChatUserFragment.class);

    public static final String EXTRA_VIDEO_LINK = "";
    public static final String EXTRA_USERNAME = "username";
    public static final String EXTRA_CONVERSATION_ID = "converseId";
    public static final int REQUEST_CODE_STORY_PICKER = 297;

    private ChatClient mChatClient = ChatClient.getInstance();

    private Context mCtx;

    private String mChatUser;

    private String mChatSource;

    private GalsalioUser mUser;

    private ChatView mChatView;

    private String mChatSourceMsg;

    private TextView mEmptyListTextView;

    private ChatUserListener mChatUserListener;

    /**
     * Bridges input from ChatView to ChatClient. Every send goes to mChatUser, tagged with
     * mChatSource.
     */
    private ChatListener mChatListener = new ChatListener() {
        @Override
        public void onTyping(boolean isTyping) {
            ChatClient.getInstance().setTypingStatus(mChatUser, isTyping);
        }

        @Override
        public boolean sendMessage(String message, long time) {
            // Text containing the share-link domain "clipshare.example" is treated as a video link
            // and goes through the async cache lookup instead of being sent right away. True is
            // returned in both cases, before that lookup finishes.
            if (message.contains("clipshare.example")) {
                handleVideoMessage(message);
            } else {
                mChatClient.sendMessage(mChatUser, message, mChatSource);
            }
            return true;
        }

        @Override
        public void onMessageReceived(String message, long time) {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mCtx = getActivity().getApplicationContext();

        // These literal keys match the ones InviteToChatActivity.startChat puts on the intent.
        mChatUser = getActivity().getIntent().getStringExtra("EXTRA_EXTERNAL_USER");
        mChatSource = getActivity().getIntent().getStringExtra("EXTRA_CHAT_SOURCE");

        View rootView = inflater.inflate(R.layout.fragment_chat_user, container, false);

        mChatView = (ChatView) rootView.findViewById(R.id.chat_view);
        mChatView.setChatUser(mChatUser);

        String convId = getActivity().getIntent().getStringExtra(EXTRA_CONVERSATION_ID);

        // Stored history is loaded only when a conversation id was passed. Otherwise the view
        // starts empty.
        if (!TextUtils.isEmpty(convId)) {
            ArrayList<ChatMessage> messages = ChatDatabaseHelper.getMessages(getActivity(), convId);
            for (ChatMessage message : messages) {
                mChatView.addMessage(message.msgId, message);
            }
        }

        ImageButton createVideo = (ImageButton) rootView.findViewById(R.id.imageButton_action);
        createVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = GalsalioContext.getInstance().getNavController().getStoryPickerIntent(getActivity());
                intent.putExtra(EXTRA_USERNAME, mChatUser);
                MaterialAnimations.launchActivityForResultWithTransition(getActivity(), intent, REQUEST_CODE_STORY_PICKER);

            }
        });

        setUser();

        // The pending message is read only on a fresh creation, so a recreated fragment does not
        // queue it again. onResume sends it once and then clears it.
        if (savedInstanceState == null) {
            mChatSourceMsg = getActivity().getIntent().getStringExtra(InviteToChatActivity.EXTRA_CHAT_MESSAGE);
        }

        return rootView;
    }

    public static ChatUserFragment newInstance() {
        return new ChatUserFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setUser() {

        if (mEmptyListTextView != null) {
        }
    }

    @Override
    public void onAttach(Context context) {
        // The host activity must implement ChatUserListener, or this cast throws
        // ClassCastException on attach.
        mChatUserListener = (ChatUserListener) getActivity();
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        mChatUserListener = null;
        super.onDetach();
    }

    @Override
    public void onStart() {

        super.onStart();

        // This mirrors onStop: the view listener is set and events are subscribed here, and both
        // are removed there.
        mChatView.setChatListener(mChatListener);

        ChatClient.getInstance().listenForUserEvents(mChatUser, this);
    }

    @Override
    public void onStop() {

        ChatClient.getInstance().removeListener(mChatUser, this);

        mChatView.setChatListener(null);

        // The read receipt must be sent before clearItems empties the view, or getLastMessage
        // would have nothing to report.
        ChatClient.getInstance().sendReadMessageForUser(mChatUser, mChatView.getLastMessage());

        mChatView.clearItems();

        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!TextUtils.isEmpty(mChatSourceMsg)) {
            mChatListener.sendMessage(mChatSourceMsg, 0);
            // The message handed over by the intent is sent only once
            mChatSourceMsg = null;
        }

    }

    @Override
    public void onDestroyView() {
        // Typing status is reset when the view goes away, so the other user does not keep seeing a
        // typing state.
        ChatClient.getInstance().setTypingStatus(mChatUser, false);
        super.onDestroyView();
    }


    // ------------------------------------------------
    // ChatEventListener
    // ------------------------------------------------

    public void onTypingStatusChanged(String uname, boolean isTyping) {
        // Events for other users are ignored, and mChatView is null until onCreateView has run.
        if (mChatView != null && mChatUser.equals(uname)) {
            if (null != mChatUserListener) {
                mChatUserListener.onTypingStatusChanged(isTyping);
            }
        }
    }

    @Override
    public void onOnlineStatusChanged(String uname, long lastSeen) {
        if (mChatUser.equals(uname)) {
            if (null != mChatUserListener) {
                mChatUserListener.onOnlineStatusChanged(lastSeen);
            }
        }

    }

    public void onUserMsgReceived(ChatUser chatUser) {

        // Only a message from someone other than the open chat can raise a notification, and only
        // when the badge controller counts unread chats.
        if (!chatUser.getUserName().equals(mChatUser)) {
            ChatBadgeController chatBadgeController = new ChatBadgeController(getActivity());

            if (chatBadgeController.getChatUnreadCount() > 0) {
                ChatUtils.showNotification(getActivity().getApplicationContext());
            }
        }

    }

    @Override
    public void onUserMsgRead(String convId, String chatUser, Long readTimeStamp) {

        // Read receipts from other conversations are ignored.
        if (chatUser.equals(mChatUser)) {
            mChatView.setLastReadTime(readTimeStamp);
        }

    }


    @Override
    public void onUserMsgReceived(String convId, String chatUser, String msgId, ChatMessage msg) {

        DefaultLogger.d(TAG, msg.getMsg());

        // The message is added first, then date visibility is updated for it.
        if (mChatView != null && mChatUser.equals(chatUser)) {
            mChatView.addMessage(msgId, msg);
            mChatView.showHideDate(msg);
        }
    }

    @Override
    public void onUserConvDeleted(String convId, String chatUser) {
        if (mChatView != null && mChatUser.equals(chatUser)) {
            mChatView.clearItems();
        }
    }

    public void deleteConvers() {
        mChatClient.deleteConversations(mChatUser);
        mChatView.clearItems();
    }


    // Flow:
    // 1. Try to load the video directly to build a video attachment
    //    message. This is only possible when the video is in the user's cache
    // 2. If the video is not in the user's cache, just send the GALSALIO link over.
    private void handleVideoMessage(String url) {
        // THREAD_POOL_EXECUTOR lets lookups run in parallel instead of queuing on the serial
        // default executor.
        VideoLoadTask mFindVideoTask = new VideoLoadTask(url);
        mFindVideoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    // Async lookup of a locally stored video by its share URL
    private class VideoLoadTask extends AsyncTask<String, Void, VideoData> {

        private String mUrl;

        public VideoLoadTask(String url) {
            mUrl = url;
        }

        /**
         * Override this method to perform a computation on a background thread. The
         * specified parameters are the parameters passed to {@link #executeOnExecutor(Executor, Object[])}
         * by the caller of this task.
         * <p>
         * This method can call {@link #publishProgress} to publish updates
         * on the UI thread.
         *
         * @param url The parameters of the task.
         * @return A result, defined by the subclass of this task.
         * @see #onPreExecute()
         * @see #onPostExecute
         * @see #publishProgress
         */
        @Override
        protected VideoData doInBackground(String... url) {

            // mCtx is the application context set in onCreateView, so it does not hold the
            // activity.
            final Uri videosUri = GalsalioTable.Video.getContentUri(mCtx);
            String videoUrl = url[0];

            VideoData videoItem = null;

            ContentResolver provider = mCtx.getContentResolver();

            // Create a selection clause
            StringBuilder mSelectionClause = new StringBuilder("");
            mSelectionClause.append("shareUrl = ?");

            // Select the given video link
            String[] mSelectionArgs = {videoUrl};
            Cursor cursor = null;

            try {
                // With "date DESC", the first row is the newest stored video for this share URL.
                cursor = provider.query(videosUri, GalsalioTable.Video.getTable().getProjection(), mSelectionClause.toString(), mSelectionArgs, "date DESC");

                // Starting at -1 makes moveToNext land on the first row, and it returns false on
                // an empty result.
                cursor.moveToPosition(-1);

                // Check if we got any items
                if (cursor.moveToNext()) {
                    // Parse the first video item
                    videoItem = new VideoData(cursor);
                }

                // Close the cursor
                cursor.close();

            } catch (SQLiteException e) {
                // On a query error videoItem stays null, so onPostExecute falls back to sending
                // the plain link.
                e.printStackTrace();
            }

            return videoItem;
        }

        /**
         * <p>Runs on the UI thread after {@link #doInBackground}. The
         * specified result is the value returned by {@link #doInBackground}.
         * </p>
         * <p>
         * <p>This method won't be invoked if the task was cancelled.</p>
         *
         * @param videoItem The result of the operation computed by {@link #doInBackground}.
         * @see #onPreExecute
         * @see #doInBackground
         * @see #onCancelled(Object)
         */
        @Override
        protected void onPostExecute(VideoData videoItem) {
            // Got my video data for the given link
            if (videoItem != null) {
                // A cached video is sent as an attachment under this fixed title.
                String titleVideo = mCtx.getResources().getString(R.string.z2_galsalio_keyboard_animojis_default_galsalio_video_title);

                mChatClient.sendVideoMessage(mChatUser, videoItem, mChatSource, titleVideo);
            }
            // No video found, send this video link as a message
            else {
                // The original URL is sent unchanged as a text message.
                mChatClient.sendMessage(mChatUser, mUrl, mChatSource);
            }
        }
    }

    public interface ChatUserListener {
        void onTypingStatusChanged(boolean isTyping);

        void onOnlineStatusChanged(long lastSeen);
    }
}
