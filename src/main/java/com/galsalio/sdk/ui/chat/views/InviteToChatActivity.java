/*
 * Lists the user's chat contacts and opens a one-to-one chat when one is tapped. onSafeCreate
 * builds the toolbar and RecyclerView, then keeps any chat_message extra from the launching
 * intent. onResume reloads the contacts each time. startChat passes the chosen username, a
 * "following" source and that pending message to the chat screen, where ChatUserFragment sends the
 * message once.
 */
package com.galsalio.sdk.ui.chat.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.util.Locale;

import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.menu.ActionbarController;
import com.galsalio.sdk.ui.base.BaseEntryPointActivity;
import com.galsalio.sdk.ui.chat.views.adapter.ContactsAdapter;
import com.galsalio.sdk.ui.chat.views.adapter.DividerItemDecoration;
import com.galsalio.sdk.ui.profiles.InviteFriendsActivity;
import com.galsalio.sdk.utils.MaterialAnimations;

public class InviteToChatActivity extends BaseEntryPointActivity {

    /**
     * Intent key shared with ChatUserFragment, which reads it on first creation and sends its text
     * as the first message of the opened chat.
     */
    public static final String EXTRA_CHAT_MESSAGE = "chat_message";

    private RecyclerView.LayoutManager mLayoutManager;

    private ContactsAdapter mAdapter;

    private RecyclerView mContactsRecyclerView;

    private View mEmtpyView;

    /**
     * Stays null when the launching intent has no such extra, so startChat then forwards nothing.
     */
    private String mChatMsg;

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        ActionbarController toolbar = new ActionbarController(this, R.menu.menu_empty);
        toolbar.setCallback(this);
        setContentView(toolbar, R.layout.activity_invite_to_chat);
        toolbar.setTitle(getString(R.string.z2_chat_contacts));

        // initUi must run before onResume, because initContacts relies on mAdapter already
        // existing.
        initUi();

        Intent intent = getIntent();

        if (intent != null) {
            mChatMsg = intent.getStringExtra(EXTRA_CHAT_MESSAGE);
        }
    }

    @Override
    protected void onSafeStart() {
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Reloading on every resume also refreshes the list after returning from the
        // invite-friends screen opened by the add-friend menu item.
        initContacts();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.chat_contacts, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Other menu items fall through to the superclass.
        if (id == R.id.action_add_friend) {
            inviteFriendsForChat();
        }

        return super.onOptionsItemSelected(item);
    }


    private void initUi() {
        mContactsRecyclerView = (RecyclerView) findViewById(R.id.recyclerView_contacts);
        mEmtpyView = findViewById(R.id.empty_contacts_view);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mContactsRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mContactsRecyclerView.setLayoutManager(mLayoutManager);

        // specify an adapter
        mAdapter = new ContactsAdapter(this);
        mAdapter.setEmptyView(mEmtpyView);
        mContactsRecyclerView.setAdapter(mAdapter);

        mContactsRecyclerView.addItemDecoration(new DividerItemDecoration(this));

        // Init all the listeners
        initListeners();
    }


    /**
     * Load the chat users into the adapter
     */
    private void initContacts() {
        // Guard against a null adapter; initUi normally assigns it before any resume.
        if (mAdapter != null) {
            mAdapter.loadChatUsers();
        }
    }


    private void initListeners() {
        mAdapter.setOnItemClickListener(new ContactsAdapter.IOnItemClick() {


            @Override
            public void onItemClick(View v, int position) {
                // Items are plain usernames; a null item is ignored rather than opening a chat
                // without a user.
                String item = mAdapter.getItem(position);

                if (item != null) {
                    startChat(item);
                }
            }
        });
    }


    private void startChat(String username) {

        Intent intent = GalsalioContext.getInstance().getNavController().getUserChatIntent(InviteToChatActivity.this);
        intent.putExtra("EXTRA_EXTERNAL_USER", username);
        intent.putExtra("EXTRA_CHAT_SOURCE", ChatUserActivity.CHAT_SOURCE_TYPE.FOLLOWING.name().toLowerCase(Locale.US));

        // TextUtils.isEmpty treats null and "" alike, so an empty message is never forwarded.
        if (!TextUtils.isEmpty(mChatMsg)) {
            intent.putExtra(InviteToChatActivity.EXTRA_CHAT_MESSAGE, mChatMsg);
        }

        MaterialAnimations.launchActivityWithTransition(InviteToChatActivity.this, intent);
    }


    private void inviteFriendsForChat() {
        Intent findFriendsIntent = GalsalioContext.getInstance().getNavController().getInviteFriendsIntent(this);
        // Chat mode tells the invite screen it was opened from the contact list rather than from a
        // profile.
        findFriendsIntent.putExtra("invite_mode", InviteFriendsActivity.CHAT_MODE);
        MaterialAnimations.launchActivityWithTransition(InviteToChatActivity.this, findFriendsIntent);
    }
}
