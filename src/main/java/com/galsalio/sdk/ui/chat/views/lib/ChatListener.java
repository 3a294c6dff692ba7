package com.galsalio.sdk.ui.chat.views.lib;

/**
 * What a {@link ChatView} reports of its input.
 */
public interface ChatListener {

    /** The user started (true) or stopped (false) typing. */
    void onTyping(boolean isTyping);

    /** The user sends a text; true when it was taken, which clears the input. */
    boolean sendMessage(String message, long time);

    void onMessageReceived(String message, long time);
}
