/*
 * Shop screen built on the tablet shop activity, with a DLMenuComponent wrapping the content
 * layout and passing menu picks to the app's navigation controller.
 */
package com.galsalio.sdk.ui.shop;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.galsalio.sdk.R;
import com.galsalio.sdk.menu.DLActivityConfiguration;
import com.galsalio.sdk.menu.DLMenuComponent;
import com.galsalio.sdk.menu.TopMenuComponent;

public class DLShopActivity extends TabletShopActivity implements TopMenuComponent.TopMenuCallback {
    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        setTitle(getResources().getString(R.string.galsalio_shop_screentitle).toUpperCase());
        // This is set before the parent's create logic runs, so that logic sees it.
        useVotingActivity = true;
        super.onSafeCreate(savedInstanceState);
        // Phones are locked to portrait, while tablets keep any orientation.
        if(!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void initContentView(int layoutResId) {
        DLMenuComponent menu = new DLMenuComponent(this);
        menu.highlightItemById(R.id.menu_shop);
        menu.addActionbar(R.menu.menu_shop);
        setContentView(menu, layoutResId);

        menu.applyShadows(false);
    }

    @Override
    public void onTopMenuItemSelected(int id) {
        // Choosing the shop item while already on this screen does nothing; every other id goes to
        // the navigation controller.
        if (id != DLActivityConfiguration.ITEM_SHOP) {
            getApp().getNavController().handleMenuItem(this, id);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mTopMenu != null) {
            mTopMenu.syncState();

        }
    }
}
