/*
 * Shows the invite-friends layout under a toolbar with an empty menu. It marks itself RESULT_OK
 * for its caller when a child screen returns OK for request code 1638 or 1639.
 */
package com.galsalio.sdk.ui.profiles;

import android.content.Intent;
import android.os.Bundle;

import com.galsalio.sdk.R;
import com.galsalio.sdk.menu.ActionbarController;
import com.galsalio.sdk.ui.base.BaseActivity;

public class InviteFriendsActivity extends BaseActivity {

    public static final String INVITE_MODE = "invite_mode";
    public static final int FOLLOW_MODE = 1;
    public static final int CHAT_MODE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionbarController mToolbar = new ActionbarController(this, R.menu.menu_empty);
        mToolbar.setCallback(this);
        setContentView(mToolbar, R.layout.activity_invite_friends);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a result other than OK, leaves this activity's own result as
        // it was.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1638 || requestCode == 1639) {
                setResult(RESULT_OK);
            }
        }
    }
}
