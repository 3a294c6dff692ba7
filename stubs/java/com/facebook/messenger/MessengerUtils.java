package com.facebook.messenger;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the Messenger SDK's MessengerUtils: sends the file to the Messenger app with a
 * send intent, returns it to Messenger as the result of a reply flow, and reads the reply-flow
 * launch intent (category PLATFORM_THREAD, extras METADATA and IS_REPLY).
 */
public class MessengerUtils {

    public static final String PACKAGE_NAME = "com.facebook.orca";
    public static final String CATEGORY_PLATFORM_THREAD = "com.facebook.orca.category.PLATFORM_THREAD_20150314";
    public static final String EXTRA_METADATA = "com.facebook.orca.extra.METADATA";
    public static final String EXTRA_IS_REPLY = "com.facebook.orca.extra.IS_REPLY";

    private static Intent fileIntent(String action, ShareToMessengerParams params) {
        Intent intent = new Intent(action);
        intent.setDataAndType(params.uri, params.mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, params.uri);
        intent.putExtra(EXTRA_METADATA, params.metaData);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public static void shareToMessenger(Activity activity, int requestCode, ShareToMessengerParams params) {
        Intent intent = fileIntent(Intent.ACTION_SEND, params);
        intent.setPackage(PACKAGE_NAME);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public static void finishShareToMessenger(Activity activity, ShareToMessengerParams params) {
        activity.setResult(Activity.RESULT_OK, fileIntent(Intent.ACTION_SEND, params));
        activity.finish();
    }

    /** Null unless Messenger started the app for a thread. */
    public static MessengerThreadParams getMessengerThreadParamsForIntent(Intent intent) {
        if (intent == null || intent.getCategories() == null || !intent.getCategories().contains(CATEGORY_PLATFORM_THREAD)) {
            return null;
        }
        MessengerThreadParams.Origin origin = intent.getBooleanExtra(EXTRA_IS_REPLY, false)
                ? MessengerThreadParams.Origin.REPLY_FLOW : MessengerThreadParams.Origin.COMPOSE_FLOW;
        return new MessengerThreadParams(origin, intent.getStringExtra(EXTRA_METADATA));
    }
}
