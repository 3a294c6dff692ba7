/*
 * Hosts the voting screen with an empty action-bar menu and closes when VotingFragment reports
 * that a vote was sent. A centered thank-you toast appears only if sending succeeded.
 */
package com.galsalio.sdk.ui.shop;

import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.widget.Toast;

import com.galsalio.sdk.R;
import com.galsalio.sdk.menu.ActionbarController;
import com.galsalio.sdk.tracker.TrackingInfo;
import com.galsalio.sdk.ui.base.BaseActivity;

public class VotingActivity extends BaseActivity implements VotingFragment.Callbacks {

    private ActionbarController mTopMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTopMenu = new ActionbarController(this, R.menu.menu_empty);
        setContentView(mTopMenu, R.layout.activity_voting);
    }

    @Override
    public void onVoteSent(boolean success) {
        if (success) {
            Toast toast = Toast.makeText(this, getString(R.string.galsalio_voting_thankyou), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        // Also finishes when sending failed, but without any message.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mTopMenu.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The screen is tracked as MAKE_WISH each time the activity starts.
        trackScreen(TrackingInfo.Screen.MAKE_WISH);
    }
}
