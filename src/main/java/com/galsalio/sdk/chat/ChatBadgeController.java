package com.galsalio.sdk.chat;

import android.content.Context;
import android.content.SharedPreferences;

import com.galsalio.sdk.config.GalsalioConstants;
import com.galsalio.sdk.ui.profiles.controllers.NotificationBadgeController;

/**
 * Count of unread chat messages, kept in the shared preferences under the key that the chats tab
 * badge (NotificationBadgeController, TabsController) listens to. Never below 0.
 */
public class ChatBadgeController {

    private final SharedPreferences mPrefs;

    public ChatBadgeController(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(GalsalioConstants.GALSALIO_SHARED_PREFS, Context.MODE_PRIVATE);
    }

    public int getChatUnreadCount() {
        return mPrefs.getInt(NotificationBadgeController.CHAT_UNREAD_COUNT_NAME, 0);
    }

    /** The count that a chat notification announces. */
    public int getNotiCount() {
        return getChatUnreadCount();
    }

    public void updateChatNotiCount(boolean isIncrease, int val) {
        synchronized (ChatBadgeController.class) {
            int count = getChatUnreadCount() + (isIncrease ? val : -val);
            mPrefs.edit().putInt(NotificationBadgeController.CHAT_UNREAD_COUNT_NAME, Math.max(0, count)).commit();
        }
    }

    public void resetChatNotiCount() {
        mPrefs.edit().putInt(NotificationBadgeController.CHAT_UNREAD_COUNT_NAME, 0).commit();
    }
}
