package com.galsalio.sdk.ui.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galsalio.sdk.chat.ChatBadgeController;
import com.galsalio.sdk.ui.chat.utils.ChatUtils;

public class ChatIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the new-message action raises a notification, and only while the badge still counts
        // unread messages.
        if(intent.getAction().equals("com.galsalio.sdk.chat.newmsg")
                && new ChatBadgeController(context).getChatUnreadCount()>0 ) {
            ChatUtils.showNotification(context);
        }
    }
}
