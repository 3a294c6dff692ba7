package com.galsalio.sdk.ui.base;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.menu.DLActivityConfiguration;

/**
 * Actions of the side menu's outside links: web pages, the support mail and inviting friends.
 */
public class SideNavFunctionality {

    /** An intent that shows the URL. */
    public Intent openUrl(Activity act, String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    public void openGooglePlus(Activity act) {
        act.startActivity(openUrl(act, DLActivityConfiguration.goo));
    }

    /** A mail link to the support address. */
    public String getSupportUrl(Activity act) {
        return "mailto:" + act.getString(R.string.galsalio_support_email);
    }

    /** Lets the user send an invite, naming the current user, through any app that shares text. */
    public void inviteFriends(Activity act) {
        String username = GalsalioContext.getInstance() == null ? null
                : GalsalioContext.getInstance().getCurrentUser().getUsername();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, act.getString(R.string.z2_myfeed_empty_invite_title));
        intent.putExtra(Intent.EXTRA_TEXT, act.getString(R.string.z2_myfeed_empty_invite_body, username == null ? "" : username));
        act.startActivity(Intent.createChooser(intent, act.getString(R.string.invite_friends_button)));
    }
}
