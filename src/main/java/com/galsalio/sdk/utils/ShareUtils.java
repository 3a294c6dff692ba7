/*
 * Builds Android intents for sharing a video link by SMS, by email or as plain text, and formats
 * their message bodies. The three format methods log their inputs at debug level, then fill a
 * String.format template with the video URL and the app link, in that order. The mail path asks
 * the PackageManager for text/html ACTION_SEND activities and pins the intent to the first one
 * whose package or class name contains "mail". getDefaultPackageForType runs the same search but
 * returns only the package name. isSMSCapable checks whether an activity resolves the same SMS
 * intent that shareVideoOnSms builds.
 */
package com.galsalio.sdk.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.Spanned;

import com.galsalio.sdk.logging.Log;

import java.util.List;

public class ShareUtils {

    public static final String TAG = "ShareUtils";

    public static String formatMailBody(String shareTemplate, String url, String appLink) {
        Log.d(TAG, "======MAIL SHARE TEMPLATE======");
        Log.d(TAG, "TEMPLATE:" + shareTemplate);
        Log.d(TAG, "VIDEO LINK:" + url);
        Log.d(TAG, "APP   LINK:" + appLink);
        Log.d(TAG, "======MAIL SHARE TEMPLATE======");

        // url and appLink fill the template's first and second arguments, e.g. "%1$s via %2$s". A
        // template that asks for a third argument throws MissingFormatArgumentException, and a
        // null template throws NullPointerException.
        String res = String.format(shareTemplate, url, appLink);
        Log.d(TAG, res);
        return res;
    }

    public static String formatSmsBody(String shareTemplate, String url, String appLink) {
        Log.d(TAG, "======SMS SHARE TEMPLATE======");
        Log.d(TAG, "TEMPLATE:" + shareTemplate);
        Log.d(TAG, "VIDEO LINK:" + url);
        Log.d(TAG, "APP   LINK:" + appLink);
        Log.d(TAG, "======SMS SHARE TEMPLATE======");
        // Follows the same template rules as formatMailBody, but the result is not logged.
        return String.format(shareTemplate, url, appLink);
    }

    public static String formatShareBody(String shareTemplate, String url, String appLink) {
        Log.d(TAG, "======SHARE TEMPLATE======");
        Log.d(TAG, "TEMPLATE:" + shareTemplate);
        Log.d(TAG, "VIDEO LINK:" + url);
        Log.d(TAG, "APP   LINK:" + appLink);
        Log.d(TAG, "======SHARE TEMPLATE======");
        // Follows the same template rules as formatMailBody, but the result is not logged.
        return String.format(shareTemplate, url, appLink);
    }

    public static Intent shareVideoOnSms(String shareBodyText) {
        Intent sharingIntent = new Intent(Intent.ACTION_VIEW);
        sharingIntent.putExtra("sms_body", shareBodyText);
        // isSMSCapable probes this same action and type, so it tells whether this intent has a
        // handler.
        sharingIntent.setType("vnd.android-dir/mms-sms");
        return sharingIntent;
    }

    /**
     * The intent is pinned to the first send activity whose package or class name contains "mail".
     * initShareIntent returns null when none matches; an unpinned text/html send is used then.
     */
    public static Intent shareVideoOnMail(Context context, String shareSubject, String shareBodyText, Spanned shareBodyHTML) {
        Intent sharingIntent = initShareIntent(context, "mail");
        if (sharingIntent == null) {
            sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/html");
        }
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBodyText);
        sharingIntent.putExtra(Intent.EXTRA_HTML_TEXT, shareBodyHTML);
        return sharingIntent;
    }

    public static Intent shareVideo(String shareBodyText, Spanned shareBodyHTML, String shareSubject) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        // The type is text/plain, unlike the text/html used on the mail path. The HTML body still
        // rides along as an extra.
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBodyText);
        sharingIntent.putExtra(Intent.EXTRA_HTML_TEXT, shareBodyHTML);
        return sharingIntent;

    }

    private static Intent initShareIntent(Context context, String type) {
        boolean found = false;
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/html");

        // gets the list of intents that can be loaded.
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(share, 0);
        // Null comes back both when nothing handles text/html sends and when no handler matches
        // the type.
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                // The match is a substring test on lowercased names, so type must be lowercase:
                // "mail" matches a package such as "com.example.mail", but "Mail" would match
                // nothing.
                if (info.activityInfo.packageName.toLowerCase().contains(type) ||
                        info.activityInfo.name.toLowerCase().contains(type)) {
                    // The intent is pinned by package only, so if that package has several
                    // text/html send activities the system may still ask the user to pick one.
                    share.setPackage(info.activityInfo.packageName);
                    found = true;
                    break;
                }
            }
            if (!found) {
                return null;
            }

            return share;
        }
        return null;
    }

    public static String getDefaultPackageForType(String type, Context c) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/html");
        List<ResolveInfo> resInfo = c.getPackageManager().queryIntentActivities(share, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                if (info.activityInfo.packageName.toLowerCase().contains(type) ||
                        info.activityInfo.name.toLowerCase().contains(type)) {
                    // Returns the first match in the order PackageManager lists the activities.
                    return info.activityInfo.packageName;
                }
            }
        }
        return null;
    }

    // resolves the default activity for a plain send intent without a mime type
    public static ResolveInfo getPreferedSharingApp(Context c) {
        Intent i = new Intent(Intent.ACTION_SEND);
        return c.getPackageManager().resolveActivity(i, 0);
    }

    public static boolean isSMSCapable(Context c) {
        Intent sharingIntent = new Intent(Intent.ACTION_VIEW);
        sharingIntent.setType("vnd.android-dir/mms-sms");
        PackageManager pm = c.getPackageManager();
        ResolveInfo resolveInfo = pm.resolveActivity(sharingIntent, 0);
        return resolveInfo != null;

    }
}
