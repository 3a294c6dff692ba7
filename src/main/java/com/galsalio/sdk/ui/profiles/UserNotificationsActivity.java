package com.galsalio.sdk.ui.profiles;

import android.os.Bundle;

import com.galsalio.sdk.R;
import com.galsalio.sdk.menu.ActionbarController;
import com.galsalio.sdk.ui.base.BaseEntryPointActivity;
import com.galsalio.sdk.ui.profiles.views.UserProfileNotificationFragment;

/**
 * My notifications (likes of my videos, new followers) on their own screen, as opened from the
 * home screen and from like and follow pushes.
 */
public class UserNotificationsActivity extends BaseEntryPointActivity {

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        ActionbarController topMenu = new ActionbarController(this, R.menu.menu_empty);
        setContentView(topMenu, R.layout.activity_user_notifications);
        topMenu.setTitle(getString(R.string.user_notifications_title));
        topMenu.setCallback(this);
        if (getSupportFragmentManager().findFragmentById(R.id.notifications_container) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.notifications_container, UserProfileNotificationFragment.newInstance())
                    .commit();
        }
    }

    @Override
    protected void onSafeStart() {
    }
}
