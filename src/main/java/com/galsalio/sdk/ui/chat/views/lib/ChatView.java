/*
 * Builds its layout in code: a message RecyclerView backed by ChatViewListAdapter above an input
 * row with an EditText and a send button. The typing state comes from whether the input holds any
 * text, and the listener hears of it only when it changes. Send passes the trimmed text and the
 * current time to the listener, and the input is cleared only if the listener accepts it. Message,
 * user, read-time and clear calls go straight to the adapter.
 */
package com.galsalio.sdk.ui.chat.views.lib;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.galsalio.sdk.R;
import com.galsalio.sdk.chat.models.ChatMessage;

/**
 * A chat with one user: the messages (with day separators) above, a text input and a send button
 * below. Input goes to the {@link ChatListener}.
 */
public class ChatView extends LinearLayout {

    private final RecyclerView mList;
    private final ChatViewListAdapter mAdapter;
    private final EditText mInput;
    private ChatListener mChatListener;
    /**
     * The last typing state seen; it starts false, so the first non-empty text reports true.
     */
    private boolean mTyping;

    public ChatView(Context context) {
        this(context, null);
    }

    public ChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mList = new RecyclerView(context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        // Keeps a short conversation at the bottom of the list, next to the input.
        layoutManager.setStackFromEnd(true);
        mList.setLayoutManager(layoutManager);
        // The context is cast to Activity, so this view must be created with an activity context;
        // any other context fails here with ClassCastException.
        mAdapter = new ChatViewListAdapter(mList, context, (Activity) context);
        mList.setAdapter(mAdapter);
        // A height of 0 with weight 1 gives the list all the height the input row leaves over.
        addView(mList, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout inputRow = new LinearLayout(context);
        mInput = new EditText(context);
        mInput.setId(R.id.chat_input);
        mInput.setHint(R.string.z2_chat_input_hint);
        inputRow.addView(mInput, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        Button send = new Button(context);
        send.setId(R.id.chat_send);
        send.setText(R.string.galsalio_voting_send);
        inputRow.addView(send, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(inputRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // This runs on every edit, but setTyping passes on only changes. Typing "hi"
                // reports true once, and deleting both letters reports false once. Clearing the
                // input after a send also reports false.
                setTyping(s.length() > 0);
            }
        });
        send.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed, so input made only of whitespace is never sent.
                String text = mInput.getText().toString().trim();
                if (!TextUtils.isEmpty(text) && mChatListener != null
                        && mChatListener.sendMessage(text, System.currentTimeMillis())) {
                    // If the listener refuses the text or no listener is set, the text stays so
                    // the user can try again.
                    mInput.setText("");
                }
            }
        });
    }

    private void setTyping(boolean typing) {
        if (typing != mTyping) {
            // The new state is saved even with no listener set, so a listener added later hears
            // only the next change.
            mTyping = typing;
            if (mChatListener != null) {
                mChatListener.onTyping(typing);
            }
        }
    }

    public void setChatListener(ChatListener listener) {
        mChatListener = listener;
    }

    public void setChatUser(String chatUser) {
        mAdapter.setChatUser(chatUser);
    }

    public void addMessage(String msgId, ChatMessage message) {
        mAdapter.addMessage(msgId, message);
    }

    /** Days are told apart by the separators the list adds; the list shows the newest message. */
    public void showHideDate(ChatMessage message) {
        mList.scrollToPosition(mAdapter.getItemCount() - 1);
    }

    public ChatMessage getLastMessage() {
        return mAdapter.getLastVisibleMsg();
    }

    public void setLastReadTime(Long lastReadTime) {
        mAdapter.setLastReadTime(lastReadTime);
    }

    public void clearItems() {
        mAdapter.clearData();
    }
}
