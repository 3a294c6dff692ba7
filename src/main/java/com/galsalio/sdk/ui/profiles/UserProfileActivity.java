package com.galsalio.sdk.ui.profiles;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.galsalio.sdk.models.GalsalioUser;
import com.galsalio.sdk.tabnav.UserProfileFragment;
import com.galsalio.sdk.ui.base.BaseEntryPointActivity;

/**
 * A user's profile on its own screen: another user's when EXTRA_EXTERNAL_USER names one, else my
 * own. Hosts UserProfileFragment and hands the picture and login results back to it.
 */
public class UserProfileActivity extends BaseEntryPointActivity {

    private static final String PROFILE_FRAGMENT_TAG = "fragment.user.profile";
    public static final String HEADER_FRAGMENT_TAG = "fragment.user.profile.header";

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        if (getSupportFragmentManager().findFragmentByTag(PROFILE_FRAGMENT_TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, UserProfileFragment.newInstance(), PROFILE_FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    protected void onSafeStart() {
    }

    /** The user this profile shows. */
    public GalsalioUser getProfileUser() {
        return UserProfileFragment.getCurrentGalsalioUser();
    }

    /**
     * 111 and 222 are the picture chooser and crop results of my own profile's header. Otherwise a
     * successful login (111 from the profile, 1639 from its header) shows the profile again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GalsalioUser shown = UserProfileFragment.getCurrentGalsalioUser();
        Fragment header = getSupportFragmentManager().findFragmentByTag(HEADER_FRAGMENT_TAG);
        if ((requestCode == 111 || requestCode == 222) && header != null && shown != null
                && shown.getType() == GalsalioUser.UserType.PRIVATE_LOGGED_USER) {
            header.onActivityResult(requestCode, resultCode, data);
        } else if (resultCode == RESULT_OK && (requestCode == 111 || requestCode == 1639)) {
            recreate();
        }
    }
}
