package com.galsalio.sdk.ui.chat.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.galsalio.sdk.R;
import com.galsalio.sdk.chat.ChatBadgeController;
import com.galsalio.sdk.chat.ChatClient;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.VideoDatabaseHelper;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.tabnav.TabsController;
import com.galsalio.sdk.ui.chat.views.ChatUserActivity;
import com.galsalio.sdk.utils.MaterialAnimations;

/**
 * Helper utils for Chat features.
 */
public class ChatUtils {

    /**
     * Generate the Chat notification to be shown when need to alert user of
     * new unread chat messages.
     */
    public static NotificationCompat.Builder getChatNotification(
            Context context, String alert, int newMsgCount) {
        // Any count below 2, including 0, takes the singular message string.
        StringBuilder msgStr = new StringBuilder("");
        msgStr.append(newMsgCount + " ");
        if(newMsgCount < 2) {
            msgStr.append((context.getString(R.string.z2_chat_new_message)));
        } else {
            msgStr.append((context.getString(R.string.z2_chat_new_messages)));
        }
        StringBuilder bigText = new StringBuilder("");
        // The expanded text repeats the count line and then adds the alert. An empty or null alert
        // leaves only the count line.
        bigText.append(msgStr.toString() + "\n");
        if(!TextUtils.isEmpty(alert)) {
            bigText.append(alert);
        }

        // setDefaults(-1) turns on every default flag (sound, vibration, lights), and auto-cancel
        // removes the notification when it is tapped.
        return new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.z_appicon_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.z_appicon))
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(msgStr.toString())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText.toString()))
                .setDefaults(-1).setAutoCancel(true);
    }

    public static void showNotification(Context context) {
        // A fixed id makes each call replace the previous chat notification instead of stacking
        // another one.
        final int id = 32144;
        NotificationCompat.Builder mBuilder = getChatNotification(context);
        Notification mNotifyMgr = mBuilder.build();
        // Notification.color exists only from Lollipop on, so older versions skip the accent tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mNotifyMgr.color = context.getResources().getColor(R.color.accent_brand);
        }
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Passes the built notification to the NotificationManager
        mNotificationManager.notify(id, mNotifyMgr);
    }

    /**
     * Generates the Chat specific notification.
     * It will return Notification Builder with Intent to Launch Chat page.
     */
    private static NotificationCompat.Builder getChatNotification(
            Context context) {

        // The unread count is read fresh here, and the empty alert leaves only the count line.
        NotificationCompat.Builder mBuilder = ChatUtils.getChatNotification(
                context, "", new ChatBadgeController(context).getChatUnreadCount());
        // Create an Intent for the activity you want to start
        Intent resultIntent = getAppLaunch(context,
                context.getPackageName());
        // getLaunchIntentForPackage can return null when the package has no launcher activity, so
        // the tab extra is added only when there is an intent.
        if (resultIntent != null) {
            resultIntent.putExtra("navigate_to_tab",TabsController.TAB_CHATS);
        }

        // With request code 0 and FLAG_UPDATE_CURRENT, one PendingIntent is reused and its extras
        // are refreshed on each call.
        mBuilder.setContentIntent(PendingIntent.getActivity(context, 0,
                resultIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        return mBuilder;
    }

    /**
     * Returns an Intent that can be used to launch an application by packageName
     *
     * @param context
     *            Context
     * @param packageName
     *            to launch android package
     * @return Intent that can be launched by context
     */
    private static Intent getAppLaunch(final Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        Intent i = manager.getLaunchIntentForPackage(packageName);
        return i;

    }

    /**
     * The stored copy of the video is read first, and the passed one is used when none is found.
     * The chat list opens and origin finishes, then the video message is sent, then the user chat
     * opens on top.
     */
    public static void navigateToChatUser(final String username, final VideoData video, final Activity origin) {
        VideoDatabaseHelper.getVideo(origin, video.getId(), new VideoDatabaseHelper.IVideoReadCallback(){
            @Override
            public void onVideo(VideoData videoUpdated) {
                final VideoData data = videoUpdated!=null ? videoUpdated : video;
                Intent intent = GalsalioContext.getInstance().getNavController().getInviteToChatIntent(origin);
                // CLEAR_TOP drops activities above an existing chat list, so the user chat opened
                // next sits directly on it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("navigate_to_tab",TabsController.TAB_CHATS);
                MaterialAnimations.launchActivityWithTransition(origin, intent);
                MaterialAnimations.finishActivityWithTransition(origin);
                String defaultTitle =  origin.getResources().getString(R.string.z2_galsalio_keyboard_animojis_default_galsalio_video_title);
                ChatClient.getInstance().sendVideoMessage(username, data, "", defaultTitle);
                Intent intent2 = GalsalioContext.getInstance().getNavController().getUserChatIntent(origin);
                intent2.putExtra(ChatUserActivity.EXTRA_EXTERNAL_USER, username);
                MaterialAnimations.launchActivityWithTransition(origin, intent2);
            }
        });
    }

}
