/*
 * Settings screen that shows the bundles from the app's content model, a version label and an
 * optional entry to secret settings. onCreate reads the content model and, when there is one,
 * builds the purchase adapter and the version text. onStart fills that adapter from the content's
 * bundles and adds either an empty-state fragment or a list fragment into the purchases container.
 * The fragments call back through onBundleSelected and onShopSelected, which open the bundle
 * preview screen or the shop through navigation. Top menu selections go to the app's navigation
 * controller.
 */
package com.galsalio.sdk.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.config.GalsalioConfiguration;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.menu.ActionbarController;
import com.galsalio.sdk.menu.DLActivityConfiguration;
import com.galsalio.sdk.menu.TopMenuComponent;
import com.galsalio.sdk.models.CharCategory;
import com.galsalio.sdk.models.ContentJSONModel;
import com.galsalio.sdk.tracker.TrackingInfo;
import com.galsalio.sdk.ui.base.BaseActivity;
import com.galsalio.sdk.ui.settings.adapters.ShopPurchaseAdapter;
import com.galsalio.sdk.ui.shop.BundleDetailActivity;
import com.galsalio.sdk.utils.SendLogTask;

import java.util.List;

public class ShopSettingsActivity extends BaseActivity implements EmptySettingsFragment.OnHeadlineSelectedListener, SettingsFragment.Callbacks {

    private static final String TAG = "Galsalio.Shop.Settings";

    private static final boolean SEND_LOGS_ENABLED = false;
    private SettingsFragment mSettingsFragment;
    ContentJSONModel content;
    ShopPurchaseAdapter purchaseAdapter;
    public EmptySettingsFragment emptySettingsFragment;
    SendLogTask sendLogTask;

    private static final boolean showVersion = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(createMenu(), R.layout.activity_shop_settings);
        content = getApp().getContentModel();

        if (content != null) {
            List<CharCategory> categories = content.categories;
            purchaseAdapter = new ShopPurchaseAdapter(this);

            // The version label is only filled in when a content model was found.
            updateVersion();
        }
    }

    private void updateVersion() {
        TextView versionTextView = (TextView)findViewById(R.id.galsalio_version);

        GalsalioConfiguration config = GalsalioContext.getInstance().getConfiguration();
        // The label is built in steps. For a test build with tracking off it reads "v. " plus the
        // display version, then " TEST MODE", then a new line with "app=" and the app name, then a
        // last line "GA Off".
        String versionText = "v. " + config.getAppVersionToDisplay();

        if (!config.inProduction) {
            versionText +=" TEST MODE\napp=" + config.getAppName();
        }

        if (!config.isTrackingEnabled()) {
            versionText +="\nGA Off";
        }

        versionTextView.setText(versionText);
    }

    private void updateSecretButton() {
        Button secretBtn = (Button)findViewById(R.id.secret_settings_btn);
        // The button is shown only while SecretSettingsActivity reports secret mode as enabled. It
        // is re-checked on every onStart, so a change made on that screen shows after returning.
        if (SecretSettingsActivity.isSecretEnabled(this)) {
            secretBtn.setVisibility(View.VISIBLE);
            secretBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(ShopSettingsActivity.this, SecretSettingsActivity.class));
                }
            });
        } else {
            secretBtn.setVisibility(View.GONE);
        }
    }


    protected TopMenuComponent createMenu() {
        return new ActionbarController(this, R.menu.menu_empty);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refills the adapter from the content bundles on each start, so the branch below follows
        // the current bundle count.
        purchaseAdapter.updateBundlesList(content.bundles);

        if (purchaseAdapter.getCount() == 0) {
            //No Stickers cards -> the Bundle lists is empty -> show Big empty card
            emptySettingsFragment = new EmptySettingsFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.purchases_list, emptySettingsFragment)
                    .commit();
        } else {
            // Show fragment with Stickers cards
            mSettingsFragment = new SettingsFragment();
            // The list fragment is given this activity's adapter rather than building its own.
            mSettingsFragment.setShopAdapter(purchaseAdapter);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.purchases_list, mSettingsFragment)
                    .commit();
        }

        updateSecretButton();

        // The settings screen is tracked on every start, not only on first creation.
        trackScreen(TrackingInfo.Screen.SETTINGS);
    }

    @Override
    public void onBundleSelected(int bundleId) {
        // Opens the chosen bundle in preview mode.
        goToBundleScreen(bundleId, BundleDetailActivity.MODE_PREVIEW);
    }

    @Override
    public void onShopSelected() {
        // Goes through the navigation handler as if the shop menu item had been picked.
        getNavigation().handleMenuItem(this, DLActivityConfiguration.ITEM_SHOP);
    }

    private void sendLogs() {
        sendLogTask = new SendLogTask(this, SendLogTask.DEFAULT_EMAIL);
        sendLogTask.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the log task only if sendLogs created one.
        if (sendLogTask != null) {
            sendLogTask.cancel(false);
        }
    }

    @Override
    public void onTopMenuItemSelected(int id) {
        // Passes every top-menu item id straight to the app's navigation controller.
        getApp().getNavController().handleMenuItem(this, id);
    }
}
