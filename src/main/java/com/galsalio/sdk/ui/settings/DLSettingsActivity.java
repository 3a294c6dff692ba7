/*
 * Settings screen that installs a DLMenuComponent with the settings item highlighted and brings
 * the top menu back in sync whenever the activity resumes.
 */
package com.galsalio.sdk.ui.settings;

import com.galsalio.sdk.R;
import com.galsalio.sdk.menu.DLMenuComponent;
import com.galsalio.sdk.menu.TopMenuComponent;

public class DLSettingsActivity extends ShopSettingsActivity {
    @Override
    protected TopMenuComponent createMenu() {
        DLMenuComponent menu = new DLMenuComponent(this);
        menu.highlightItemById(R.id.menu_settings);
        return menu;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mTopMenu != null) {
            mTopMenu.syncState();

        }
    }
}
