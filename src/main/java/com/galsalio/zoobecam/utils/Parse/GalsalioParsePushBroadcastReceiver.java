/*
 * Handles incoming Parse push intents by reading the push JSON and routing on its type field. Chat
 * pushes skip the library's notification path: handlePushNotification raises the chat badge count,
 * then getChatNotification builds a custom notification that is posted directly. Every other type,
 * and a payload with no type, goes to super.onPushReceive, which calls the overridden
 * getNotification and uses the icons from getSmallIconId and getLargeIcon. getNotification tints
 * the library-built notification and passes it to handlePushNotification, which bumps counters or
 * replaces its tap target for that type.
 */
package com.galsalio.zoobecam.utils.Parse;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.parse.ParsePushBroadcastReceiver;
import com.parse.ParseUser;
import com.galsalio.sdk.chat.ChatBadgeController;
import com.galsalio.sdk.config.GalsalioConstants;
import com.galsalio.sdk.controller.ReferralTracker;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.share.ShareApp;
import com.galsalio.sdk.tabnav.HomeActivity;
import com.galsalio.sdk.tabnav.TabsController;
import com.galsalio.sdk.ui.chat.utils.ChatUtils;
import com.galsalio.sdk.ui.profiles.UserProfileActivity;
import com.galsalio.sdk.ui.profiles.controllers.NotificationBadgeController;
import com.galsalio.sdk.ui.profiles.notifications.NotificationDataHelper;
import com.galsalio.zoobecam.R;
import com.galsalio.zoobecam.ui.GalsalioSplashActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class GalsalioParsePushBroadcastReceiver extends ParsePushBroadcastReceiver {

    /**
     * Log tag passed to DefaultLogger in getNotification.
     */
    public static String TAG = "GalsalioParsePushBroadcastReceiver";
    @Override
    protected int getSmallIconId(Context ctx, Intent intent) {
        return R.drawable.z_appicon_notification;
    }

    @Override
    protected Bitmap getLargeIcon(Context ctx, Intent intent) {
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) ? BitmapFactory.decodeResource(ctx.getResources(), R.drawable.z_appicon)
                : BitmapFactory.decodeResource(ctx.getResources(), R.drawable.z_appicon);
    }

    @Override
    protected void onPushReceive(Context context, Intent intent){
        // The Parse library delivers the push JSON payload in the "com.parse.Data" extra.
        String jsonData = intent.getStringExtra("com.parse.Data");
        NotificationDataHelper dataHelper = new NotificationDataHelper(context);
        String type = dataHelper.extractType(jsonData);
        // A missing or empty type falls back to the library's default notification handling.
        if(!TextUtils.isEmpty(type)) {
            if(type.equals("chat")) {
                // A null notification is passed because the chat case only touches the badge
                // count. The count is raised before getChatNotification reads it, so a count of 2
                // becomes 3 and 3 is what the new notification receives.
                handlePushNotification(context, intent, null);
                NotificationCompat.Builder builder = getChatNotification(context, intent, dataHelper.extractAlert(jsonData));
                Notification notif = builder.build();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    notif.color = context.getResources().getColor(R.color.accent_brand);
                }
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // A fixed id means each new chat push replaces the previous chat notification
                // rather than stacking another one.
                nm.notify(32144, notif);
            } else {
                super.onPushReceive(context, intent);
            }
        } else { // default super
            super.onPushReceive(context, intent);
        }
    }

    @Override
    protected Notification getNotification(final Context context, final Intent intent) {
        // The library builds the notification from the payload and the icons from this class; it
        // is then tinted on Lollipop and later.
        Notification notif = super.getNotification(context, intent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notif.color = context.getResources().getColor(R.color.accent_brand);
        }
        // This may overwrite notif.contentIntent for url, profile and clone pushes, so it must run
        // before the notification is returned and posted. Its return value is ignored.
        handlePushNotification(context, intent, notif);
        DefaultLogger.d(TAG, "Push Noti recieved");
        return notif;
    }

    /**
     * Builds the chat notification from the alert text and the current chat badge count. Tapping
     * it opens the splash activity with the push's extras copied over and navigate_to_tab set to
     * the chats tab.
     */
    private NotificationCompat.Builder getChatNotification(Context context, Intent intent, String payload) {
        ChatBadgeController chatBadgeController = new ChatBadgeController(context);
        NotificationCompat.Builder builder = ChatUtils.getChatNotification(context, payload, chatBadgeController.getNotiCount());
        Intent launchIntent = new Intent(context, GalsalioSplashActivity.class);
        launchIntent.putExtras(intent);
        launchIntent.putExtra("navigate_to_tab", TabsController.TAB_CHATS);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every chat push reuse one PendingIntent
        // and refresh its extras from the latest push.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        return builder;
    }

    /**
     * Re-reads the type from the intent, so it works the same whether it is called from
     * onPushReceive or getNotification. Types not listed have no effect, and the method returns
     * null.
     */
    private Notification handlePushNotification(Context context, Intent intent, Notification notif) {
        String jsonData = intent.getStringExtra("com.parse.Data");
        NotificationDataHelper dataHelper = new NotificationDataHelper(context);
        String type = dataHelper.extractType(jsonData);

        switch (type) {
            case "like":
                updateNotificationValue(context);
                break;
            case "follow":
                updateNotificationValue(context);
                // A follow also increments the stored notification count and resyncs the current
                // Parse user.
                GalsalioContext.getInstance().syncParseUser();
                break;
            case "url":
                // The url, profile and clone cases edit the notification passed in. They are
                // reached from getNotification, which passes a real notification; onPushReceive
                // passes null only for chat.
                redirectToUrl(jsonData, context, notif);
                break;
            case "profile":
                redirectToProfile(jsonData, context, notif);
                break;
            case "clone":
                redirectToCreation(jsonData, context, notif);
                break;
            case "chat":
                increaseChatNotis(context);
                break;
        }
        return null;
    }

    /**
     * Adds 1 to the chat badge count held by ChatBadgeController.
     */
    private void increaseChatNotis(final Context ctx) {
        ChatBadgeController chatBadgeController = new ChatBadgeController(ctx);
        chatBadgeController.updateChatNotiCount(true, 1);
    }

    /**
     * Only records a GALSALIO referral. A missing "bId" or "sId" makes getString throw, which is
     * caught and printed.
     */
    private void redirectToCreation(String jsonData, Context context, Notification notif) {
        try {
            JSONObject json = new JSONObject(jsonData);
            String bundleId = json.getString("bId");
            String storyId = json.getString("sId");
            ReferralTracker rt = new ReferralTracker();

            if(bundleId != null && storyId != null) {
                rt.addReferral(ShareApp.GALSALIO, context, null, null, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Points the notification's tap at the profile of the user named in "u". If "u" is missing,
     * getString throws JSONException, which is caught and printed, and the library's own tap
     * target is kept.
     */
    private void redirectToProfile(String jsonData, Context context, Notification notif) {
        try {
            JSONObject json = new JSONObject(jsonData);
            String username = json.getString("u");


            Intent intent;
            if(username != null) {
                intent = new Intent(context, UserProfileActivity.class);
                intent.putExtra("EXTRA_EXTERNAL_USER", username);
            } else {
                intent = new Intent(context, HomeActivity.class);
                intent.putExtra("navigate_to_tab", TabsController.TAB_USER_PROFILE);
            }

            // Using the username's hash as the request code gives each user a separate
            // PendingIntent, so a push about one user does not rewrite the extras of another
            // user's pending tap.
            notif.contentIntent = PendingIntent.getActivity(context, username != null ? username.hashCode() : 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes a tap open "dest_url" with ACTION_VIEW. If the key is missing, the JSONException is
     * caught and printed and the library's tap target stays.
     */
    private void redirectToUrl(String jsonData, Context context, Notification notif) {
        try {
            JSONObject json = new JSONObject(jsonData);
            String url = json.getString("dest_url");
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK is added because the activity is started from a PendingIntent, not from
            // inside an existing activity task.
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notif.contentIntent = PendingIntent.getActivity(context, 0, browserIntent, 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Increments the notification count stored in the shared preferences only while a Parse user
     * is logged in. For example, a stored 4 becomes 5.
     */
    private void updateNotificationValue(final Context cntx) {
        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser != null) {
            SharedPreferences prefs = cntx.getSharedPreferences(GalsalioConstants.GALSALIO_SHARED_PREFS, Context.MODE_PRIVATE);
            int notificationValue = prefs.getInt(NotificationBadgeController.NOTIFICATION_COUNT_NAME, 0);
            SharedPreferences.Editor editor = prefs.edit();
            // The pre-increment stores the new value; a post-increment would write back the old
            // count.
            editor.putInt(NotificationBadgeController.NOTIFICATION_COUNT_NAME, ++notificationValue);
            // commit writes synchronously, so the count is on disk before the push is shown.
            editor.commit();
        }
    }
}
