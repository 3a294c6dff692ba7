package com.kik.kikapi;

import android.content.Context;
import android.content.Intent;

/** Stand-in for the Kik API's KikClient: sends the article link to the Kik app with an intent. */
public class KikClient {

    static final String KIK_PACKAGE = "kik.android";

    private static final KikClient INSTANCE = new KikClient();

    public static KikClient getInstance() {
        return INSTANCE;
    }

    public void sendKikMessage(Context context, KikArticleMessage message) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage(KIK_PACKAGE);
        intent.putExtra(Intent.EXTRA_SUBJECT, message.title);
        intent.putExtra(Intent.EXTRA_TEXT, message.contentUrl);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }
}
