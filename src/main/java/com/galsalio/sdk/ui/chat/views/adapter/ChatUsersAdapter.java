package com.galsalio.sdk.ui.chat.views.adapter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.cache.extra.ExtendedCircularImageView;
import com.galsalio.sdk.chat.ChatClient;
import com.galsalio.sdk.chat.models.ChatMessage;
import com.galsalio.sdk.chat.models.ChatUser;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.ChatDatabaseHelper;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.GalsalioUser;
import com.galsalio.sdk.ui.chat.utils.ChatFormatUtils;
import com.galsalio.sdk.utils.BaseRecyclerAdapter;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Adapts ChatUser model objects to chat list item views.
 *
 */
public class ChatUsersAdapter extends BaseRecyclerAdapter<ChatUser, ChatUsersAdapter.ViewHolder> implements ChatClient.ChatEventListener {

    private Activity mActivity;
    private ContextMenuRecyclerView mContextMenuRecyclerView;

    // Newest last message first
    private Comparator<ChatUser> mChatUserComparator = new Comparator<ChatUser>() {
        @Override
        public int compare(ChatUser lhs, ChatUser rhs) {
            return (lhs.getLastMsg() != null && rhs.getLastMsg() != null && 
                    lhs.getLastMsg().getTimestamp() < rhs.getLastMsg().getTimestamp()) ? 1 : -1;
        }
    };

    public ChatUsersAdapter(Activity a, ContextMenuRecyclerView contextMenuRecyclerView ) {
        super(ChatUser.class, ViewHolder.class, a);
        mActivity = a;
        mContextMenuRecyclerView = contextMenuRecyclerView;

        getItemCount();
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.chat_item, parent, false);
        ViewHolder vh = new ViewHolder(v, mContextMenuRecyclerView);
        vh.mAdapter = this;
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int pos) {
        // Initialize view.
        ChatUser chatUser = getItem(pos);

        setChatUserProfilePic(chatUser, holder.mProfilePicImageView);
        holder.mChatWithTextView.setText(chatUser.getUserName());

        if (chatUser.getLastMsg() != null) {
            holder.mSnippetTextView.setText(chatUser.getLastMsg().getMsg());

            long received = chatUser.getLastMsg().getTimestamp();
            holder.mTimestampTextView.setText(ChatFormatUtils.getRelativeTimeSpan(mActivity, received));
        }

        int visibility = chatUser.unreadCount > 0 ? View.VISIBLE : View.INVISIBLE;
        holder.mMessagesCountTextView.setVisibility(visibility);
        holder.mMessagesCountTextView.setText(chatUser.unreadCount + "");

        applyBlockOverlay(pos, holder);
    }

    public void refreshBlockOverlay(int pos) {
        notifyItemChanged( pos );
    }

    private void applyBlockOverlay( int position, ViewHolder holder ) {
        ChatUser user = getItem( position );

        if( ChatClient.getInstance().isUserBlocked( user.getUserName() )) {
            holder.mBlockOverlay.setVisibility( View.VISIBLE );
        } else {
            holder.mBlockOverlay.setVisibility( View.INVISIBLE );
        }
    }


    private void setChatUserProfilePic(ChatUser chatUser, ExtendedCircularImageView profilePicImageView){
        GalsalioUser user = new GalsalioUser(chatUser.getUserName());
        SharedPreferences pref = GalsalioContext.config().getSharedPrefs(mActivity);
        profilePicImageView.clearImage();
        profilePicImageView.setDefaultImageResId(R.drawable.z_up_defaultpic);
        String baseURL = pref.getString("USER_ICON_BASE_URL_TAG", "http://cdn.example/propic?u=");
        profilePicImageView.setImageUrl(user.getProfilePictureUrl(baseURL));
    }

    public void loadChatUsers() {
        setLoading(true);
        // get local data in sync
        ArrayList<ChatUser> chatUsers = ChatDatabaseHelper.getConversations(mActivity);
        setData(chatUsers, mChatUserComparator);
        ChatClient.getInstance().listenForUserMessageEvents( this );
    }

    public void cleanUp() {
        clearData();
        ChatClient.getInstance().deregisterForUserMessageEvents( this );
    }

    // @see ChatEventListener interface implementation. Some events are ignored

    @Override
    public void onTypingStatusChanged(String uname, boolean typingActive) {
        // ignore
    }

    @Override
    public void onOnlineStatusChanged(String uname, long lastOnlineTs) {
        // ignore
    }

    @Override
    public void onUserMsgReceived(ChatUser chatUser) {
        // new user, new conversation, add it to the list
        addData(chatUser, mChatUserComparator);
    }

    @Override
    public void onUserMsgReceived(String convId, String uname, String msgId, ChatMessage msg) {
        DefaultLogger.i("ChatUsersAdapter", msgId);
    }

    @Override
    public void onUserMsgRead(String convId, String uname, Long readTimeStamp) {
        // currently not handling this event
    }

    @Override
    public void onUserConvDeleted(String convId, String uname) {
        // currently not handling this event
    }

    // View holder pattern. Defined in place, nested static class.
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{

        public TextView mChatWithTextView;
        public TextView mSnippetTextView;
        public TextView mTimestampTextView;
        public ExtendedCircularImageView mProfilePicImageView;
        public TextView mMessagesCountTextView;
        public FrameLayout mPreviewVideoView;

        private View mBlockOverlay;

        private ContextMenuRecyclerView mContextMenuRecyclerView;
        ChatUsersAdapter mAdapter;

        public ViewHolder(View v, ContextMenuRecyclerView contextMenuRecyclerView) {
            super(v);
            mContextMenuRecyclerView = contextMenuRecyclerView;
            mChatWithTextView = (TextView) v.findViewById(R.id.textView_chat_with);
            mSnippetTextView = (TextView) v.findViewById(R.id.textView_snippet);
            mTimestampTextView = (TextView) v.findViewById(R.id.textView_timestamp);
            mMessagesCountTextView = (TextView) v.findViewById(R.id.textView_msg_count);
            mProfilePicImageView = (ExtendedCircularImageView) v.findViewById(R.id.imageView_profile);
            mPreviewVideoView = (FrameLayout) v.findViewById(R.id.video_holder);
            mBlockOverlay = v.findViewById( R.id.chat_user_overlay );
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mAdapter != null && mAdapter.mOnItemClickListener != null) {
                mAdapter.mOnItemClickListener.onItemClick(v, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            mContextMenuRecyclerView.showContextMenuForChild(v);
            return true;
        }
    }

    public interface IOnItemClick {
        void onItemClick(View v, int position);
    }
    IOnItemClick mOnItemClickListener;
    public void setOnItemClickListener(IOnItemClick mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }
}
