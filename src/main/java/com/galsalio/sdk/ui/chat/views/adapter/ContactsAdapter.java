/*
 * Fills a recycler list with contact names from three sources and binds each name to a row showing
 * the name and a profile picture. loadChatUsers drives loading: recent chat users are set with
 * setData, the current user's followed users are added with addData, then finishList is called
 * before Facebook friends arrive through a callback and are added one by one. Every insert uses
 * the same comparator, so the sources share one ordering. Row clicks go from the ViewHolder back
 * to this adapter's listener along with the row position.
 */
package com.galsalio.sdk.ui.chat.views.adapter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseUser;
import com.galsalio.sdk.R;
import com.galsalio.sdk.cache.extra.ExtendedCircularImageView;
import com.galsalio.sdk.chat.ChatClient;
import com.galsalio.sdk.chat.models.ChatUser;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.models.GalsalioUser;
import com.galsalio.sdk.parse.ParseToolsGalsalio;
import com.galsalio.sdk.utils.BaseRecyclerAdapter;
import com.galsalio.sdk.utils.FBUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Adapts a list of user names to contact item views.
 *
 */
public class ContactsAdapter extends BaseRecyclerAdapter<String, ContactsAdapter.ViewHolder> {

    private Activity mActivity;

    /**
     * Plain String.compareTo, so the order is case-sensitive by character code: "Zoe" sorts before
     * "adam", and a null name would throw.
     */
    private Comparator<String> mContactsComparator = new Comparator<String>() {
        @Override
        public int compare(String lhs, String rhs) {
            return lhs.compareTo(rhs);
        }
    };

    public ContactsAdapter(Activity a ) {
        super(String.class, ViewHolder.class, a);
        mActivity = a;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.chat_user_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        // ViewHolder is static, so this back-reference is its only route to the click listener;
        // without it onClick does nothing.
        vh.mAdapter = this;
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int pos) {

        // Initialize view.
        String username = getItem(pos);

        setChatUserProfilePic(username, holder.mProfilePicImageView);
        holder.mChatWithTextView.setText(username);
    }

    private void setChatUserProfilePic(String chatUsername, ExtendedCircularImageView profilePicImageView){
        GalsalioUser user = new GalsalioUser(chatUsername);
        SharedPreferences pref = GalsalioContext.config().getSharedPrefs(mActivity);
        // Clearing first keeps a recycled row from keeping the previous user's picture while the
        // new one loads; the default image covers rows whose URL fails.
        profilePicImageView.clearImage();
        profilePicImageView.setDefaultImageResId(R.drawable.z_up_defaultpic);
        // The picture base URL is read from shared preferences on every bind, with a built-in
        // fallback when the key is unset.
        String baseURL = pref.getString("USER_ICON_BASE_URL_TAG", "http://cdn.example/propic?u=");
        profilePicImageView.setImageUrl(user.getProfilePictureUrl(baseURL));
    }

    public void loadChatUsers() {
        // Recent users and followers are fetched synchronously and finishList runs after them,
        // while Facebook friends are added later from the callback, so they can appear after
        // loading has been finished.
        setLoading(true);
        // get local data in sync
        getRecentChatUsers();
        getGalsalioFollowers();
        finishList(false);
        getFacebookFriends();
    }


    private void getGalsalioFollowers(){
        GalsalioUser user = GalsalioContext.getInstance().getCurrentUser();
        ParseUser parseUser;
        if(user != null && (parseUser = user.getParseUser()) != null){
            // Only the map's keys, the followed users' names, are used; the values are ignored.
            // The key set is copied to a list so it can be walked by index.
            Map<String,Object> followingUsers = ParseToolsGalsalio.getFollowingUsers(parseUser);
            Set<String> followersSet = followingUsers.keySet();
            List<String> followersList = new ArrayList<String>();
            followersList.addAll(followersSet);
            for(int i = 0; i < followersList.size(); i++){
                addData(followersList.get(i), mContactsComparator);
            }
        }
    }

    private void getRecentChatUsers(){
        final GalsalioContext galsalioContext = GalsalioContext.getInstance();
        // With no current user or a logged-out one, setData is skipped and the list keeps whatever
        // it held.
        if(galsalioContext.getCurrentUser() != null && galsalioContext.getCurrentUser().isLoggedIn()){
            List<ChatUser> chatUserList = ChatClient.getInstance().fetchChatUsers();
            // The 4 is only an initial capacity; the list grows to hold every fetched chat user.
            List<String> recentChatList = new ArrayList<String>(4);
            for( int i = 0; i < chatUserList.size(); i++ ) {
                recentChatList.add(chatUserList.get(i).getUserName());
            }
            setData(recentChatList, mContactsComparator);
        }
    }


    private void getFacebookFriends(){

        FBUtils.getFacebookFriends(new FBUtils.FBActionCallback() {
            @Override
            public void onFriendsLoaded(List<FBUtils.FBFriend> friendList) {
                // A failed or cancelled load gives null and adds no one.
                if (friendList == null) return;
                List<String> fbFriendsList = new ArrayList<String>();
                for(FBUtils.FBFriend friend : friendList){
                    fbFriendsList.add(friend.fbName);
                    // Each friend is inserted as the loop reaches them, ordered by the comparator
                    // like the other sources.
                    addData(friend.fbName, mContactsComparator);
                }
            }
        }, mActivity, false);
    }


    // View holder pattern. Defined in place, nested static class.
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public TextView mChatWithTextView;
        public ExtendedCircularImageView mProfilePicImageView;
        ContactsAdapter mAdapter;


        public ViewHolder(View v) {
            super(v);
            mChatWithTextView = (TextView) v.findViewById(R.id.textView_chat_user);
            mProfilePicImageView = (ExtendedCircularImageView) v.findViewById(R.id.imageView_profile);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Clicks that come before a listener is set, or on a holder with no adapter, are
            // ignored.
            if (mAdapter != null && mAdapter.mOnItemClickListener != null) {
                mAdapter.mOnItemClickListener.onItemClick(v, getPosition());
            }
        }
    }

    public interface IOnItemClick {
        public void onItemClick(View v, int position);
    }
    /**
     * Holds one listener; each call to setOnItemClickListener replaces the previous one, and null
     * turns clicks off.
     */
    IOnItemClick mOnItemClickListener;
    public void setOnItemClickListener(IOnItemClick mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }
}
