/*
 * Shows the voucher screen by putting the activity_display_voucher layout under an action bar with
 * an empty menu, and registers the activity as the toolbar callback.
 */
package com.galsalio.sdk.ui.settings;

import android.os.Bundle;

import com.galsalio.sdk.R;
import com.galsalio.sdk.menu.ActionbarController;
import com.galsalio.sdk.ui.base.BaseActivity;

public class DisplayVoucherActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionbarController toolbar = new ActionbarController(this, R.menu.menu_empty);
        toolbar.setCallback(this);
        setContentView(toolbar, R.layout.activity_display_voucher);
    }

}
