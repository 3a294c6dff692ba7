package com.galsalio.sdk.ui.chat.views;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.chat.ChatClient;
import com.galsalio.sdk.chat.models.ChatUser;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.models.GalsalioUser;
import com.galsalio.sdk.ui.chat.views.adapter.ChatUsersAdapter;
import com.galsalio.sdk.ui.chat.views.adapter.ContextMenuRecyclerView;
import com.galsalio.sdk.ui.chat.views.adapter.DividerItemDecoration;
import com.galsalio.sdk.utils.MaterialAnimations;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Lists chat conversations and opens a user chat on tap. A long-press context menu offers delete,
 * block and unblock.
 */
public class ChatPickerFragment extends Fragment {

    /**
     * Milliseconds before the status text switches to the empty-list message, whether or not
     * loading has finished.
     */
    private static final int CHAT_LOADING_TIMEOUT = 5000;
    private RecyclerView.LayoutManager mLayoutManager;
    private ChatUsersAdapter mAdapter;
    private ContextMenuRecyclerView mChatsRecyclerView;
    private View mEmptyView;
    private ChatClient mChatClient;
    private Timer mTimer;

    private static boolean loadedOnce = false;

    public ChatPickerFragment() {
        mChatClient = ChatClient.getInstance();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.chat_picker_fragment, container, false);

        mChatsRecyclerView = (ContextMenuRecyclerView) rootView.findViewById(R.id.recyclerView_chats);

        mChatsRecyclerView.setHasFixedSize(true);
        mEmptyView = rootView.findViewById(R.id.empty_chats_view);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mChatsRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new ChatUsersAdapter(getActivity(), mChatsRecyclerView);

        mAdapter.setEmptyView(mEmptyView);
        mChatsRecyclerView.setAdapter(mAdapter);
        mChatsRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        mAdapter.setOnItemClickListener(new ChatUsersAdapter.IOnItemClick() {
            @Override
            public void onItemClick(View v, int position) {
                ChatUser item = mAdapter.getItem(position);
                final GalsalioUser chatUser = new GalsalioUser(item.getUserName());
                Intent i = GalsalioContext.getInstance().getNavController().getUserChatIntent(getActivity());
                i.putExtra(ChatUserActivity.EXTRA_EXTERNAL_USER, chatUser.getUsername());
                // The conversation id is passed along with the user name under the key converseId.
                i.putExtra("converseId", item.getId());
                MaterialAnimations.launchActivityWithTransition(getActivity(), i);
                // Marks this user's messages as read when the chat is opened.
                ChatClient.getInstance().sendReadMessageForUser(chatUser.getUsername(), null);
            }
        });

        final TextView tv = (TextView)rootView.findViewById(R.id.chats_status);

        // When the SDK is ready and nobody is logged in, the empty-list text is shown at once
        // instead of waiting for the timer.
        if(GalsalioContext.isInitialized() && !GalsalioContext.getInstance().getCurrentUser().isLoggedIn()) {
            tv.setText(getResources().getString(R.string.z2_chat_empty_chat_list_text));
        }
        // Timer tasks run on a background thread, so the text change is posted to the view's UI
        // thread. isAdded guards getResources, which throws once the fragment is detached.
        mTimer = new Timer();
        mTimer.schedule(new TimerTask(){
            @Override
            public void run() {
                tv.post(new Runnable() {
                    @Override
                    public void run() {
                        if(isAdded()) {
                            tv.setText(getResources().getString(R.string.z2_chat_empty_chat_list_text));
                        }
                    }
                });
            }
        }, CHAT_LOADING_TIMEOUT );

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The context menu and loading happen only for a logged-in user. onStop checks the same
        // condition before undoing them.
        if (GalsalioContext.getInstance().getCurrentUser().isLoggedIn()) {
            registerForContextMenu(mChatsRecyclerView);
            mAdapter.loadChatUsers();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (GalsalioContext.getInstance().getCurrentUser().isLoggedIn()) {
            unregisterForContextMenu(mChatsRecyclerView);
            mAdapter.cleanUp();
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelling stops the pending status update once the view it posts to is gone.
        mTimer.cancel();
        super.onDestroyView();
    }

    public static ChatPickerFragment newInstance() {
        return new ChatPickerFragment();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The position comes from the menu info that ContextMenuRecyclerView supplies. Only one of
        // block or unblock is added, depending on the current block state.
        int itemPosition = ((ContextMenuRecyclerView.RecyclerViewContextMenuInfo) menuInfo).position;
        ChatUser chatUser = mAdapter.getItem(itemPosition);
        menu.add(Menu.NONE, R.id.chat_delete_conv, 0, getString(R.string.z2_chat_delete_conv));
        if(mChatClient.isUserBlocked(chatUser.getUserName())) {
            menu.add(Menu.NONE, R.id.chat_unblock_user, 0, getString(R.string.z2_chat_unblock_user));
        } else {
            menu.add(Menu.NONE, R.id.chat_block_user, 0, getString(R.string.z2_chat_block_user));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ContextMenuRecyclerView.RecyclerViewContextMenuInfo info = (ContextMenuRecyclerView.RecyclerViewContextMenuInfo) item.getMenuInfo();
        final int itemPosition = info.position;

        final ChatUser chatUser = mAdapter.getItem(itemPosition);
        // Deletion waits for confirmation, while block and unblock act at once and redraw only
        // that row's overlay.
        if (chatUser != null) {
            if(item.getItemId() ==  R.id.chat_delete_conv) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.z2_chat_delete_confirmation_title))
                        .setMessage(getResources().getString(R.string.z2_chat_delete_confirmation_text))
                        .setPositiveButton(getResources().getString(R.string.galsalio_general_delete_text), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mChatClient.deleteConversations(chatUser.getUserName());
                                // itemPosition was captured when the menu opened, and the row is
                                // removed after the client deletes the conversations.
                                mAdapter.removeItem(itemPosition);
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.galsalio_general_cancelbutton_text), null).create().show();

            } else if(item.getItemId() ==  R.id.chat_block_user) {
                mChatClient.blockUser(chatUser.getUserName());
                mAdapter.refreshBlockOverlay(itemPosition);
            } else if(item.getItemId() ==  R.id.chat_unblock_user) {
                mChatClient.unblockUser(chatUser.getUserName());
                mAdapter.refreshBlockOverlay(itemPosition);
            }
        }

        return super.onContextItemSelected(item);
    }

}
