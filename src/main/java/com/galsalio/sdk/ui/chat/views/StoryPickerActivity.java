/*
 * Hosts the story picker in a single-fragment layout under a toolbar titled with the create-tab
 * string. The picker is added only on first creation. The controller-listener callbacks are empty,
 * so the fragment drives all picking itself.
 */
package com.galsalio.sdk.ui.chat.views;

import android.os.Bundle;

import com.galsalio.sdk.R;
import com.galsalio.sdk.menu.ActionbarController;
import com.galsalio.sdk.ui.base.BaseEntryPointActivity;
import com.galsalio.sdk.ui.storypicker.fragments.StoryPickerFragment;

/**
 * <b>StoryPickerActivity</b> - this activity presents the Stories Picker fragment.
 */

public class StoryPickerActivity extends BaseEntryPointActivity implements StoryPickerFragment.StoryPickerControllerListener {

    /**
     * Matches the literal key that ChatUserFragment and InviteToChatActivity use for the chat
     * partner's username.
     */
    public static final String EXTRA_EXTERNAL_USER = "EXTRA_EXTERNAL_USER";

    private StoryPickerFragment mStoryPickerFragment;

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {

        ActionbarController mToolbar = new ActionbarController(this, R.menu.menu_empty);
        mToolbar.setCallback(this);
        setContentView(mToolbar, R.layout.activity_single_fragment);
        mToolbar.setTitle(getResources().getString(R.string.galsalio_tab_name_create));

        // After recreation the fragment manager restores the existing fragment, so adding another
        // would stack a duplicate picker; in that case mStoryPickerFragment stays null.
        if (savedInstanceState == null) {
            mStoryPickerFragment = StoryPickerFragment.newInstance();

            // Add the fragment to the activity's container
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mStoryPickerFragment).commit();
        }
    }

    @Override
    protected void onSafeStart() {
    }

    @Override
    public void onStoryPickerControllerInitialized() {
    }


}
