/*
 * Keeps two badge counters in the SDK's shared preferences, one for notifications and one for
 * unread chats, and shows the chat counter on the sliding tab layout. clearNotifications zeroes
 * the notification counter a second later and reports the opened "like" push through the REST API.
 * updateChatNotifications adjusts the chat counter. getNotiCount and updateChatNotiCount turn a
 * counter into badge text.
 */
package com.galsalio.sdk.ui.profiles.controllers;

import android.app.Activity;
import android.content.SharedPreferences;

import com.parse.ParseUser;
import com.galsalio.customviews.SlidingTabLayout;
import com.galsalio.sdk.content.VideoRestAPI;
import com.galsalio.sdk.core.GalsalioContext;

public class NotificationBadgeController {
    /**
     * Preference keys for the two counters, shared by every method here.
     */
    public static String NOTIFICATION_COUNT_NAME = "notification_count";
    public static String CHAT_UNREAD_COUNT_NAME = "chat_unread_count";
    private Activity mActivity;
    private SlidingTabLayout mTabLayout;

    public NotificationBadgeController(Activity activity, SlidingTabLayout mTabLayout) {
        this.mActivity = activity;
        this.mTabLayout = mTabLayout;
    }

    public void clearNotifications(VideoRestAPI restAPI) {
        // The reset is posted on the tab layout with a 1000 ms delay, so it runs on the UI thread
        // about a second later rather than during this call.
        mTabLayout.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        resetNotificationLabel();
                    }
                }, 1000);
        if (restAPI != null) {
            // Skipped when no REST API is passed; the delayed local reset still happens.
            restAPI.openPN(ParseUser.getCurrentUser(), "like", null, null);
        }
    }

    private void resetNotificationLabel() {
        SharedPreferences settings = GalsalioContext.config().getSharedPrefs(mActivity.getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(NOTIFICATION_COUNT_NAME, 0);
        editor.commit();
    }

    /**
     * Adds or subtracts val, then clamps at zero; for example, 2 unread minus 5 stores 0, so the
     * stored count is never negative.
     */
    public void updateChatNotifications(boolean isIncrease, int val) {
        SharedPreferences settings = GalsalioContext.config().getSharedPrefs(mActivity.getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        int notiCount = settings.getInt(CHAT_UNREAD_COUNT_NAME,0);
        if (isIncrease) {
            notiCount = notiCount + val;
        }
        else {
            notiCount = notiCount - val;
        }
        if (notiCount < 0)
            notiCount = 0;
        editor.putInt(CHAT_UNREAD_COUNT_NAME,notiCount);
        editor.commit();
    }

    public String getNotiCount() {
        SharedPreferences settings = GalsalioContext.config().getSharedPrefs(mActivity.getApplicationContext());
        int notiCount = settings.getInt(NOTIFICATION_COUNT_NAME,0);
        if (notiCount > 0) {
            // Badge text is empty for zero or less, the plain number for 1 to 9, and "9+" above 9.
            return notiCount > 9 ? "9+" : "" + notiCount;
        }
        return "";
    }

    public void updateChatNotiCount() {
        SharedPreferences settings = GalsalioContext.config().getSharedPrefs(mActivity.getApplicationContext());
        int notiCount = settings.getInt(CHAT_UNREAD_COUNT_NAME,0);
        if (notiCount > 0) {
            // Same "9+" rule as getNotiCount, written to the tab at index 3.
            if (notiCount > 9)
               mTabLayout.setCount(3, "9+");
            else
               mTabLayout.setCount(3, "" + notiCount);
        } else {
            mTabLayout.setCount(3, "");
        }
    }
}
