package com.galsalio.sdk.ui.chat.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;

import com.galsalio.sdk.R;
import com.galsalio.sdk.chat.ChatClient;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.menu.ActionbarController;
import com.galsalio.sdk.ui.base.BaseEntryPointActivity;
import com.galsalio.sdk.ui.chat.utils.ChatFormatUtils;
import com.galsalio.sdk.utils.MaterialAnimations;

/**
 * Shows one conversation. The partner's name comes from EXTRA_EXTERNAL_USER and also serves as the
 * toolbar title.
 */
public class ChatUserActivity extends BaseEntryPointActivity implements  
        View.OnClickListener, ChatUserFragment.ChatUserListener {

    /** Extra data specifying ChatUserActivity launch source type. */
    public static final String CHAT_SOURCE = "EXTRA_CHAT_SOURCE";

    /** States to track the source of initiation of Chat. */
    public enum CHAT_SOURCE_TYPE {FOLLOWING, PROFILE, FIND_FRIENDS, FACEBOOK}

    private ActionbarController mToolbar;
    private View mChatToolBarView;
    private PopupWindow mToolBarPopup;
    // User for which we are chatting.
    private String mChatUser;
    private InputMethodManager imm;
    private ChatUserFragment mChatUserFragment;

    private static final String CHAT_USER_FRAG_TAG = "chat_user";

    public static final String EXTRA_EXTERNAL_USER = "EXTRA_EXTERNAL_USER";
    public static final String EXTRA_CHAT_MESSAGE = "chat_message";

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {

        mToolbar = new ActionbarController(this, R.menu.menu_chat);
        mToolbar.setCallback(this);
        setContentView(mToolbar, R.layout.domy_navtab_activity);
        mToolbar.setTitle(getIntent().getStringExtra(EXTRA_EXTERNAL_USER));
        mChatUser = getIntent().getStringExtra(EXTRA_EXTERNAL_USER);
        initToolBar();

        // On recreation the fragment manager restores the fragment under CHAT_USER_FRAG_TAG, so it
        // is added only on first creation. mChatUserFragment stays null then, which is why
        // deleteChat looks it up by tag.
        if (null == savedInstanceState) {
            mChatUserFragment = ChatUserFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.test_user_profile_header_placeholder, mChatUserFragment, CHAT_USER_FRAG_TAG).commit();
        }

    }

    @Override
    protected void onSafeStart() {

    }

    private void initToolBar() {

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        mChatToolBarView = layoutInflater.inflate(R.layout.chat_user_toolbar, null);

        mToolBarPopup = new PopupWindow(mChatToolBarView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        mToolBarPopup.setContentView(mChatToolBarView);
        mToolBarPopup.setOutsideTouchable(true);
        mToolBarPopup.setFocusable(true);
        // A background drawable is set so that outside touches can dismiss the popup.
        mToolBarPopup.setBackgroundDrawable(new BitmapDrawable());

        mChatToolBarView.findViewById(R.id.chat_send_galsalio).setOnClickListener(this);
        mChatToolBarView.findViewById(R.id.chat_block_user).setOnClickListener(this);
        mChatToolBarView.findViewById(R.id.chat_unblock_user).setOnClickListener(this);
        mChatToolBarView.findViewById(R.id.chat_delete_conv).setOnClickListener(this);

        // Block and unblock share one spot, and only the one matching the current state is
        // visible.
        updateUserBlockStatus();
    }

    private void updateUserBlockStatus() {
        if(ChatClient.getInstance().isUserBlocked(mChatUser)) {
            mChatToolBarView.findViewById(R.id.chat_block_user).setVisibility(View.GONE);
            mChatToolBarView.findViewById(R.id.chat_unblock_user).setVisibility(View.VISIBLE);
        } else {
            mChatToolBarView.findViewById(R.id.chat_block_user).setVisibility(View.VISIBLE);
            mChatToolBarView.findViewById(R.id.chat_unblock_user).setVisibility(View.GONE);
        }
    }

    public void showToolBar() {
        repositionToolBar();
    }

    /**
     * Toggles the popup: it shows below the toolbar when hidden and is dismissed when showing. The
     * action handlers call it to close the popup after acting.
     */
    private void repositionToolBar() {
        // The keyboard is hidden on both opening and closing.
        dismissAllKeyboards();
        if (!mToolBarPopup.isShowing()) {
            mToolBarPopup.showAsDropDown(mToolbar.getToolbarView(), 0, 0);
        } else {
            mToolBarPopup.dismiss();
        }

    }

    private void dismissAllKeyboards() {
        View view = this.getCurrentFocus();
        if (view != null && imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    @Override
    public void onBackPressed() {
        // After the default handling finishes this activity, home is launched with CLEAR_TOP so
        // anything above an existing home instance is dropped.
        super.onBackPressed();
        startHomeActivity();
    }

    private void startHomeActivity() {
        Intent homeActivityIntent = GalsalioContext.getInstance().getNavController().getHomeIntent(this);
        homeActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        MaterialAnimations.launchActivityWithTransition(this, homeActivityIntent);

    }

    @Override
    public void onTopMenuItemSelected(int viewId) {
    	super.onTopMenuItemSelected(viewId);
        if ((viewId == android.R.id.home)) {
            dismissAllKeyboards();
            startHomeActivity();
        }
        if ((viewId == R.id.action_user_chat_toolbar)) {
            showToolBar();
        }
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.chat_send_galsalio) {
            onSendGalsalioClicked();
        } else if (i == R.id.chat_block_user) {
            onBlockUserClicked();
        } else if (i == R.id.chat_unblock_user) {
            onUnBlockUserClicked();
        } else if (i == R.id.chat_delete_conv) {
            onDeleteConvClicked();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The subtitle is refreshed on every resume from the client's current typing and online
        // state.
        onTypingStatusChanged(ChatClient.getInstance().isTyping(mChatUser));
    }

    private void onSendGalsalioClicked() {
        Intent intent = GalsalioContext.getInstance().getNavController().getStoryPickerIntent(this);
        intent.putExtra("username", mChatUser);
        MaterialAnimations.launchActivityWithTransition(this, intent);
        // The popup is open when this item is tapped, so this call closes it.
        showToolBar();
    }

    private void onBlockUserClicked() {
        ChatClient.getInstance().blockUser(mChatUser);
        showToolBar();
        // Refreshes which of block or unblock is visible after the state change.
        updateUserBlockStatus();
    }

    private void onUnBlockUserClicked() {
        ChatClient.getInstance().unblockUser(mChatUser);
        showToolBar();
        updateUserBlockStatus();
    }

    private void deleteChat() {
        // Looked up by tag because mChatUserFragment is not set after recreation.
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag(CHAT_USER_FRAG_TAG);
        if(fragment != null && fragment instanceof ChatUserFragment) {
            mChatUserFragment = (ChatUserFragment) fragment;
            mChatUserFragment.deleteConvers();
        }
    }

    private void onDeleteConvClicked() {
        // The dialog opens before the popup closes, and nothing is deleted unless the positive
        // button is pressed.
        showDeleteDialog();  
        showToolBar();
    }

    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.z2_chat_delete_confirmation_text)
                .setTitle(R.string.z2_chat_delete_confirmation_title);
        builder.setPositiveButton(R.string.age_gate_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                deleteChat();
            }
        });
        builder.setNegativeButton(R.string.must_login_neg_btn,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    @Override
    public void onOnlineStatusChanged(long isOnline) {
        // Negative values leave the subtitle unchanged. Positive values are a last-online time in
        // milliseconds, shown relative to now and lowercased.
        if(isOnline>=0) {
            // 0 means the user is online right now, otherwise it is the last online time
            if(isOnline == 0) {
                mToolbar.setSubTitle(getResources().getString(R.string.z2_chat_user_online));
            } else {
                mToolbar.setSubTitle((getResources().getString(R.string.z2_chat_user_last_online) + " " + ChatFormatUtils.getLastRelativeTimeSpan(this, isOnline)).toLowerCase());
            }
        }
    }

    @Override
    public void onTypingStatusChanged(boolean isTyping) {
        // Typing overrides the online subtitle, and when typing stops the subtitle falls back to
        // the online status.
        if(isTyping) {
            mToolbar.setSubTitle(getResources().getString(R.string.z2_chat_user_typing));
        } else {
            onOnlineStatusChanged(ChatClient.getInstance().getOnlineStatus(mChatUser));
        }
    }
}
