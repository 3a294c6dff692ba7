package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.ShareVideoContent;

/**
 * Stand-in for the Facebook SDK's ShareDialog: hands the video file to the Facebook app with a
 * plain send intent; it can show only when that app is installed and the content has a file.
 */
public class ShareDialog {

    static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    private Intent intentFor(ShareVideoContent content) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/mp4");
        intent.setPackage(FACEBOOK_PACKAGE);
        intent.putExtra(Intent.EXTRA_STREAM, content.getVideo().getLocalUrl());
        intent.putExtra(Intent.EXTRA_TITLE, content.getContentTitle());
        return intent;
    }

    public boolean canShow(ShareVideoContent content) {
        return content != null && content.getVideo() != null && content.getVideo().getLocalUrl() != null
                && intentFor(content).resolveActivity(activity.getPackageManager()) != null;
    }

    public void show(ShareVideoContent content) {
        if (canShow(content)) {
            activity.startActivity(intentFor(content));
        }
    }
}
