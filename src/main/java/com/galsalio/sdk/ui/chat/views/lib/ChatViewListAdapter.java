/*
 * Drives a RecyclerView chat conversation, sorting each stored message into sent or received text,
 * sent or received video, or day-separator rows, plus an optional typing-indicator row after the
 * last message. addMessage adds a day separator and the message, scrolls to the end and reports
 * the message read for the peer set through setChatUser. setLastReadTime rebinds every row so each
 * read marker reflects the peer's last read time. Text holders show the text, the peer's picture,
 * a time span and a sent/read status. Video holders also size a frame, attach one reusable preview
 * video view and match transparent videos to the list's background color, saving that color to the
 * chat database.
 */
package com.galsalio.sdk.ui.chat.views.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.cache.extra.ExtendedCircularImageView;
import com.galsalio.sdk.chat.ChatClient;
import com.galsalio.sdk.chat.models.ChatMessage;
import com.galsalio.sdk.controller.IVideoController;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.ChatDatabaseHelper;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.models.GalsalioUser;
import com.galsalio.sdk.ui.base.PreviewVideoView;
import com.galsalio.sdk.ui.base.VideoViewHelper;
import com.galsalio.sdk.ui.chat.utils.ChatFormatUtils;
import com.galsalio.sdk.ui.chat.views.ChatUserActivity;
import com.galsalio.sdk.ui.widgets.SceneFrameLayout;
import com.galsalio.sdk.utils.BaseRecyclerAdapter;
import com.galsalio.sdk.utils.UIUtils;
import com.galsalio.sdk.video.loader.VideoDataCache;

import java.util.Comparator;

import pl.tajchert.sample.DotsTextView;

public class ChatViewListAdapter extends BaseRecyclerAdapter<ChatMessage, ChatViewListAdapter.ChatMessageTextViewHolder> {

    /**
     * These codes are what getItemViewType returns and what onCreateViewHolder switches on; -1 is
     * left for message types other than "v", "t" and "c".
     */
    private static final int VIEW_TYPE_NOT_DEFINED = -1;
    private static final int VIEW_TYPE_TEXT_SENT = 0;
    private static final int VIEW_TYPE_TEXT_RECEIVED = 1;
    private static final int VIEW_TYPE_VIDEO_SENT = 2;
    private static final int VIEW_TYPE_VIDEO_RECEIVED = 3;
    private static final int VIEW_TYPE_TYPING = 4;
    private static final int VIEW_TYPE_DATE_SEPERATOR = 5;

    /**
     * Chosen once, when the class loads, so GalsalioContext must already be configured by then.
     */
    private static final String THUMB_URL = GalsalioContext.config().getHostUrl(GalsalioContext.getInstance().getConfiguration().inProduction ? "mediaUrl" : "mediaHqUrl") + "/thumbnail/%s.jpg?v=1";
    /**
     * A single static client shared by every adapter instance; it decides whether a message is the
     * current user's and sends read receipts.
     */
    private static ChatClient mChatClient = ChatClient.getInstance();

    private Context context;
    private LayoutInflater inflater;

    /**
     * Used to scroll to new rows, and its background is handed to video holders so transparent
     * videos can match it.
     */
    private RecyclerView mRecyclerView;

    private String mChatUser; //chat's peer

    /**
     * When true, getItemCount reports one extra row and the last position is the typing indicator
     * rather than a message.
     */
    private boolean mIsTyping;

    /**
     * Compares the decimal strings of the timestamps, so it agrees with numeric order only when
     * both have the same number of digits.
     */
    private Comparator<ChatMessage> mMessageComparator = new Comparator<ChatMessage>() {

        @Override
        public int compare(ChatMessage lhs, ChatMessage rhs) {
            String lhsStr = "" + lhs.getTimestamp();
            String rhsStr = "" + rhs.getTimestamp();
            return lhsStr.compareTo(rhsStr);
        }
    };
    /**
     * Null means no message is shown as read; otherwise any message with a timestamp at or before
     * this value counts as read.
     */
    private Long mLastReadTime;

    public ChatViewListAdapter(RecyclerView recyclerView, Context context, Activity mActivity){
        super(ChatMessage.class, ChatMessageTextViewHolder.class, mActivity);
        this.context = context;
        inflater = LayoutInflater.from(context);
        mRecyclerView = recyclerView;
    }

    @Override
    public ChatMessageTextViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        ChatMessageTextViewHolder view = null;
        switch(viewType){
            case VIEW_TYPE_TEXT_SENT:
                view = new ChatMessageTextViewHolder(context, inflater.inflate(R.layout.chat_item_sent, parent, false));
                break;
            case VIEW_TYPE_TEXT_RECEIVED:
                view = new ChatMessageTextViewHolder(context, inflater.inflate(R.layout.chat_item_rcv, parent, false));
                break;
            case VIEW_TYPE_VIDEO_SENT:
                // Video holders capture the list's background as it is when the holder is created,
                // not when it is bound.
                view = new ChatMessageVideoViewHolder(context, inflater.inflate(R.layout.chat_item_video_sent, parent, false), mRecyclerView.getBackground());
                break;
            case VIEW_TYPE_VIDEO_RECEIVED:
                view = new ChatMessageVideoViewHolder(context, inflater.inflate(R.layout.chat_item_video_rcv, parent, false), mRecyclerView.getBackground());
                break;
            case VIEW_TYPE_TYPING:
                // The typing layout carries the dots view that onBindViewHolder shows or hides.
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.chat_item_typing, parent, false);
                view = new ChatMessageTextViewHolder(context, v);
                break;
            case VIEW_TYPE_DATE_SEPERATOR:
                View s = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.chat_item_date_seperator, parent, false);
                view = new ChatMessageTextViewHolder(context, s);
                break;
            default: break;
        }
        return view;
    }

    @Override
    public void onBindViewHolder(ChatMessageTextViewHolder holder, int position){

        if (getItemViewType(position) == VIEW_TYPE_TYPING){
            if (this.mIsTyping){
                holder.mDotsTextView.setVisibility(View.VISIBLE);
            }else{
                holder.mDotsTextView.setVisibility(View.GONE);
            }
        }else{
            // For example, with a last read time of 1000, a message stamped 900 shows as read and
            // one stamped 1100 does not.
            boolean msgRead = false;
            ChatMessage chatMessage = getItem(position);
            if (mLastReadTime != null && mLastReadTime >= chatMessage.getTimestamp()) {
                msgRead = true;
            }
            holder.setMessage(mChatUser, chatMessage, msgRead);
            if (position == getItemCount()-1){
                //it's last item
            }
        }
    }

    @Override
    public int getItemViewType(int position){
        int viewType = VIEW_TYPE_NOT_DEFINED;

        // Checked first because the indicator row has no backing item, so getItem must not be
        // called for it.
        if (mIsTyping && position == getItemCount()-1){
            viewType = VIEW_TYPE_TYPING;
        }else{
            ChatMessage msg = getItem(position);

            if (msg.getMsgType().equals("v")){
                //video
                if (mChatClient.isCurrentUser(msg.getId())){
                    viewType = VIEW_TYPE_VIDEO_SENT;
                }else{
                    viewType = VIEW_TYPE_VIDEO_RECEIVED;
                }
            }else if (msg.getMsgType().equals("t")){
                //text
                if (mChatClient.isCurrentUser(msg.getId())) {
                    viewType = VIEW_TYPE_TEXT_SENT;
                } else {
                    viewType = VIEW_TYPE_TEXT_RECEIVED;
                }
            }else if (msg.getMsgType().equals("c")){
                viewType = VIEW_TYPE_DATE_SEPERATOR;
            }
        }

        return viewType;
    }

    // the typing indicator has no message of its own, so the one before it is returned
    public ChatMessage getMessage(int pos){
        ChatMessage message;
        if (getItemViewType(pos) == VIEW_TYPE_TYPING){
            message = getItem(pos-1);
        }else{
            message = getItem(pos);
        }
        return message;
    }

    @Override
    public int getItemCount(){
        // The indicator adds one row beyond the stored messages, so positions 0 to size-1 are
        // messages and position size is the indicator.
        int size = super.getItemCount();
        if (mIsTyping){
            size++;
        }
        return size;
    }


    public void onItemAdded(int index) {
        if(mRecyclerView != null) {
            mRecyclerView.scrollToPosition(index);
        }
    }


    /**
     * The indicator row sits after the messages: with 5 messages, it is inserted at index 5 and
     * scrolled to, and later removed from index 5.
     */
    public void setTyping(boolean isTyping){
        int lastCount = super.getItemCount();
        mIsTyping = isTyping;
        if (mIsTyping){
            notifyItemInserted(lastCount);
            onItemAdded(lastCount);
        }else{
            notifyItemRemoved(lastCount);
        }
    }

    /**
     * The separator is added before the message so that, for a new day, the day label comes first.
     * The message is then passed with the timestamp comparator, the list scrolls to the last row
     * (the indicator, if shown), and a read receipt goes to the current peer, so setChatUser
     * should be called first.
     */
    public void addMessage(String messageId, ChatMessage message){
        message.msgId = messageId;
        addDateSeperatorIfReq(message);
        addData(message, mMessageComparator);
        onItemAdded(getItemCount()-1);
        mChatClient.sendReadMessageForUser(mChatUser, message);
    }

    private void addDateSeperatorIfReq(ChatMessage message){
        // Messages without a timestamp get no separator.
        if (message.getTimestamp() != null) {
            // The separator is stamped with the start of the message's day, so it sorts ahead of
            // every message from that day.
            Long timeStamp = ChatFormatUtils.getDayStartTime(message.getTimestamp()); //seperator time for UI
            String latestDate;
            if (ChatFormatUtils.isCurrentDay(message.getTimestamp())) {
                latestDate = context.getResources().getString(R.string.format_time_today);
            } else {
                latestDate = ChatFormatUtils.getRelativeTimeSpan(context, timeStamp);
            }
            ChatMessage dateMsg = new ChatMessage(latestDate.toUpperCase(), "c", timeStamp);
            // The id is the label itself, so every separator for the same day carries the same id,
            // such as the uppercased today string.
            dateMsg.msgId = dateMsg.getMsg();
            addData(dateMsg);
        }
    }

    public void setChatUser(String chatUser){
        this.mChatUser = chatUser;
    }


    public String getChatUser(){
        return this.mChatUser;
    }

    public void setLastReadTime(Long lastreadtime) {
        this.mLastReadTime = lastreadtime;
        // Every row is rebound because any number of status markers may change with one new read
        // time.
        this.notifyDataSetChanged(); //refreshes all msg prviews to check read status
    }

    public ChatMessage getLastVisibleMsg(){
        // With 5 messages and typing on, the count is 6 and item 4 is returned, skipping the
        // indicator row.
        if (mIsTyping){
            return getItem(getItemCount()-2);
        }

        return getItem(getItemCount()-1);
    }

    public static class ChatMessageTextViewHolder extends RecyclerView.ViewHolder{

        Context context;
        View row;
        TextView messageTextView;
        TextView timestampTextView;
        TextView mMessageSentTextView;
        ExtendedCircularImageView mProfilePic;
        DotsTextView mDotsTextView; //animated bubble


        /**
         * Each lookup may return null when the inflated layout lacks that view; the typing and
         * separator layouts, for instance, are bound through the same holder, which is why later
         * code checks several of these fields for null.
         */
        public ChatMessageTextViewHolder(Context ctx, View convertView){
            super(convertView);
            context = ctx;
            row = convertView;
            messageTextView = (TextView)convertView.findViewById(R.id.message_text_view);
            timestampTextView = (TextView)convertView.findViewById(R.id.timestamp_text_view);
            mProfilePic = (ExtendedCircularImageView)convertView.findViewById(R.id.imageView_user_pic);
            mDotsTextView = (DotsTextView) convertView.findViewById(R.id.dots);
            mMessageSentTextView = (TextView)convertView.findViewById(R.id.textView_status);
            if (mMessageSentTextView != null){
                // Every status starts as sent; setMessage then toggles the selected state, which
                // the color state list can render differently for read messages.
                mMessageSentTextView.setText(Html.fromHtml(context.getString(R.string.z2_chat_status_sent))); //message sent (default)
                mMessageSentTextView.setTextColor(ContextCompat.getColorStateList(context, R.color.chat_message_status));
            }
        }

        /**
         * The base URL comes from shared preferences with a built-in fallback. Clearing first
         * keeps a recycled row from showing the previous picture while the new one loads.
         */
        private void setChatUserProfilePic(String chatUName){
            GalsalioUser chatUser = new GalsalioUser(chatUName);
            String baseURL = GalsalioContext.config().getSharedPrefs(context).getString("USER_ICON_BASE_URL_TAG", "http://cdn.media.example/propic?u=");

            mProfilePic.clearImage();
            mProfilePic.setDefaultImageResId(R.drawable.z_up_defaultpic);
            mProfilePic.setImageUrl(chatUser.getProfilePictureUrl(baseURL));
        }

        /**
         * The picture shown is always the peer named by uname, not necessarily the sender. Text
         * and picture are set only for a non-empty message; the timestamp is unboxed, so a message
         * reaching here needs a non-null timestamp.
         */
        public void setMessage(String uname, ChatMessage message, boolean isMsgRead){
            if (message != null) {
                if (message.getMsg() != null && !TextUtils.isEmpty(message.getMsg().toString())){
                    messageTextView.setText(message.getMsg());
                    if (mProfilePic != null){
                        setChatUserProfilePic(uname);
                    }
                }

                // The time span label is set only in layouts that include a timestamp view.
                long received = message.getTimestamp();
                if (timestampTextView != null){
                    timestampTextView.setText(ChatFormatUtils.getTimeSpan(context, received));
                }
                if (mMessageSentTextView != null) {
                    if (isMsgRead) {
                        mMessageSentTextView.setSelected(true);
                    } else {
                        mMessageSentTextView.setSelected(false);
                    }
                }
            }
        }
    }

    public static class ChatMessageVideoViewHolder extends ChatMessageTextViewHolder {

        SceneFrameLayout mSceneFrameLayout;
        PreviewVideoView mVideoView;
        Drawable parentBackground;

        public ChatMessageVideoViewHolder(Context ctx, View convertView, Drawable videoViewParentBackground) {
            super(ctx, convertView);

            this.mSceneFrameLayout = (SceneFrameLayout)convertView.findViewById(R.id.video_holder);

            parentBackground = videoViewParentBackground;
        }

        @Override
        public void setMessage(String uname, ChatMessage message, boolean isMsgRead) {
            super.setMessage(uname, message, isMsgRead);
            System.out.println("TESTER THESIS MESSage info " + message.getIsTransparent());
            if (message != null) {
                // For video messages the text view is hidden and the player is set up only when
                // the message has a non-empty url.
                if (message.getMsgType().equals("v")) {
                    this.messageTextView.setVisibility(View.GONE);
                    String url =  TextUtils.isEmpty(message.getUrl()) ? "" : message.getUrl();
                    if(!TextUtils.isEmpty(url)) {
                        initVideoView(message);
                    }
                }
            }
        }

        private void initVideoView(ChatMessage message) {
            String videoId;
            String url = message.getUrl();
            String thumb = message.getThumb();

            // The video id is the last path segment without its extension: a url ending in
            // "/clips/abc.mp4" gives "abc". A url with no slash, or only a leading one, stops here
            // and leaves the frame unchanged.
            int index = url.lastIndexOf("/");
            if (index > 0) {
                videoId = url.substring(index + 1);
            } else {
                return;
            }

            if (videoId.lastIndexOf(".") != -1)
                videoId = videoId.substring(0, videoId.lastIndexOf("."));
            VideoDataCache cache = GalsalioContext.getInstance().getVideoCache();
            VideoData videoData = cache.get(videoId);
            // Videos whose cached data has this fixed category get a 110 by 110 dp square frame
            // with UseDefault set; all others, including ones not in the cache, get a 300 by 168
            // dp frame.
            if (videoData != null && videoData.getCategoryId() != null
                    && videoData.getCategoryId().equals("57161b8bb1fe2c7143a42dab")) {
                this.mSceneFrameLayout.UseDefault = true;
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        UIUtils.convertDip2Pixels(this.context, 110),
                        UIUtils.convertDip2Pixels(this.context, 110));
                this.mSceneFrameLayout.setLayoutParams(lp);
                this.mSceneFrameLayout.setForegroundGravity(Gravity.CENTER);
            } else {
                this.mSceneFrameLayout.UseDefault = false;
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(UIUtils.convertDip2Pixels(this.context, 300),
                        UIUtils.convertDip2Pixels(this.context, 168));
                this.mSceneFrameLayout.setLayoutParams(lp);
                this.mSceneFrameLayout.setForegroundGravity(Gravity.CENTER);
            }
            // The preview view is created once per holder and reused on later binds, so only its
            // settings change when the row is recycled.
            if (mVideoView == null) {
                mVideoView = VideoViewHelper.addVideoViewToHolder(mSceneFrameLayout, this.context);
            }
            mVideoView.setParentActivityName(ChatUserActivity.class.getName());
            String thumbnailUrl;
            // A thumbnail stored on the message wins; otherwise one is built from the video's file
            // name.
            if (thumb == null) {
                thumbnailUrl = resolveThumbVideoUrl(url);
            } else {
                thumbnailUrl = thumb;
            }
            IVideoController videoController = mVideoView.getController();
            mVideoView.setThumbnail(thumbnailUrl);
            videoController.setVideoUrl(url);
            mVideoView.enableFullscreen(false);

            // Only an IsTransparent value of 1 counts; any other value skips the background
            // matching and leaves the transparency flag unchanged.
            boolean isTransparent = message.getIsTransparent() == 1 ? true : false;
            if (isTransparent) {
                if (parentBackground instanceof ColorDrawable) {
                    // isRegularBackground is a static field, so it is shared by all preview views
                    // and holds whatever the latest transparent bind set.
                    PreviewVideoView.isRegularBackground = true;
                    int iColor = ((ColorDrawable) parentBackground).getColor();
                    mSceneFrameLayout.setBackgroundColor(iColor);
                    // Only the RGB part of the color is compared, as a "#RRGGBB" string: a color
                    // of 0xFF112233 becomes "#112233". When it differs from the color stored on
                    // the message, the new string is written to the message and saved to the chat
                    // database, so later binds against the same background match it.
                    if (String.format("#%06X", (0xFFFFFF & iColor)).equals(message.getBackgroundColor())) {
                        mVideoView.setNewBackground(false);
                    } else {
                        mVideoView.setNewBackground(mVideoView.isNewBackground() & true);
                        String strColor = String.format("#%06X", (0xFFFFFF & iColor));
                        message.setBackgroundColor(strColor);
                        ChatDatabaseHelper.updateMessage(context, message);
                    }
                } else {
                    // A background that is not a plain color cannot be compared, so the video view
                    // is always told the background is new.
                    PreviewVideoView.isRegularBackground = false;
                    mVideoView.setNewBackground(true);
                }
                mVideoView.setIsTransparent(true);
                mVideoView.setParentBackground(parentBackground);
            }
            mVideoView.setVideoURL(url);
        }


        /**
         * For example, ".../clips/abc.mp4" splits into "abc" and "mp4". The whole array is passed
         * as format arguments, so only "abc" fills the %s in THUMB_URL. An empty url yields an
         * empty string.
         */
        private String resolveThumbVideoUrl(String videoUrl) {
            if (TextUtils.isEmpty(videoUrl)) {
                return "";
            }
            String imageUrl = videoUrl;

            String[] splitStr = imageUrl.split("/");
            if (splitStr.length > 0) {
                splitStr = splitStr[splitStr.length-1].split("\\.");
                imageUrl = String.format(THUMB_URL, splitStr);

                return imageUrl;
            } else {
                return "";
            }
        }
    }

}
