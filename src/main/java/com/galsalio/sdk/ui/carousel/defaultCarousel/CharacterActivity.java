/*
 * Entry screen that hosts the bundle selector and story selector fragments and hands both to a
 * CharacterController, which receives the shared content model on every start. onSafeCreate reads
 * the flow origin to choose between the close menu and the regular menu, builds the layout and
 * wires the floating action button to the controller's current story. Top menu items close the
 * screen, open the shop, are ignored for the animation item, or go to the app's navigation
 * controller. The shop icon follows the content model's newStuff flag, and goToRecordScreen,
 * called through the controller listener, launches the creator screen with a flow origin and a
 * matching tracking event.
 */
package com.galsalio.sdk.ui.carousel.defaultCarousel;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.menu.DLActivityConfiguration;
import com.galsalio.sdk.menu.DLMenuComponent;
import com.galsalio.sdk.models.ContentJSONModel;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.tracker.EventInfo;
import com.galsalio.sdk.tracker.TrackingInfo;
import com.galsalio.sdk.ui.base.BaseEntryPointActivity;
import com.galsalio.sdk.ui.carousel.defaultCarousel.adapters.CharacterController;
import com.galsalio.sdk.utils.MaterialAnimations;

public class CharacterActivity extends BaseEntryPointActivity implements CharacterController.CharacterControllerListener {

    public static final String TAG = "Galsalio.UI.Home";

    private CharacterController charController;
    private FloatingActionButton fabButton;
    private boolean showCloseInMenu = false;

    @Override
    public void onSafeCreate(Bundle savedInstanceState) {
        int flowOrigin = getFlowOrigin();
        // flow origin 2: opened from the video list
        showCloseInMenu = flowOrigin == 2;

        setTitle(getResources().getString(R.string.galsalio_animation_selection_screentitle).toUpperCase());

        GalsalioContext.tracker().sendView(TrackingInfo.Screen.START.name());

        initiateContentView(R.layout.activity_home);
        Log.d(TAG, "Activity home view was created");
        initFAB();

        GalsalioContext.tracker().trackAdjust(AdjustEvent.SCREEN_CAROUSEL);
    }

    /**
     * The layout may lack the button, so the listener is attached only when it is found.
     */
    private void initFAB() {
        fabButton = (FloatingActionButton) findViewById(R.id.fabbutton);
        if (fabButton != null) {
            fabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFabButton();
                }
            });
        }
    }

    private void onFabButton() {
        Log.d(TAG, "onFabButton");
        // The controller is created in onSafeStart through initFragments.
        charController.selectCurrentStory();
    }

    /**
     * The menu component wraps the layout, highlights the animation item as the current screen and
     * is then given to setContentView together with the layout id.
     */
    protected void initiateContentView(int layoutid) {
        DLMenuComponent menu = new DLMenuComponent(this);
        if (showCloseInMenu) {
            menu.addActionbar(R.menu.menu_home_close);
        } else {
            menu.addActionbar(R.menu.menu_home);
        }
        menu.highlightItemById(R.id.menu_animation);
        setContentView(menu, layoutid);
        menu.applyShadows(false);
    }

    /**
     * Looks up both fragments by id in the content view, so the layout set in initiateContentView
     * must already be in place.
     */
    protected void initFragments() {
        BundleSelectorFragment bundlesFragment = (BundleSelectorFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_bundles);
        StorySelectorFragment storiesFragment = (StorySelectorFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_stories);
        charController = new CharacterController(this, this, bundlesFragment, storiesFragment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        updateShopIconIfNecessary(menu);
        return result;
    }

    @Override
    public void onTopMenuItemSelected(int menuid) {
        Log.d(TAG, "onNavItemSelected - " + menuid);
        if (menuid == R.id.action_delete) {
            MaterialAnimations.finishActivityWithTransition(this);
        } else if (menuid == R.id.action_shop) {
            onShop();
        } else if (menuid == DLActivityConfiguration.ITEM_ANIMATION) {
            // do nothing
        } else {
            getApp().getNavController().handleMenuItem(this, menuid);
        }
    }

    @Override
    protected void onSafeStart() {
        Log.v(TAG, "onSafeStart");

        // The controller is built once and kept across restarts, while init runs again on every
        // start with the current content model.
        if (charController == null) {
            initFragments();
        }

        trackScreen(TrackingInfo.Screen.ANIMATION);

        ContentJSONModel contentModel = GalsalioContext.getInstance().getContentModel();
        // Writes back the same flag; what matters is supportInvalidateOptionsMenu, which rebuilds
        // the menu so the shop icon is refreshed.
        setShopNew(contentModel.newStuff);
        charController.init(contentModel);
    }

    private void setShopNew(boolean newStuff) {
        GalsalioContext.getInstance().getContentModel().newStuff = newStuff;
        supportInvalidateOptionsMenu();
    }

    /**
     * Uses the selected icon when newStuff is true and the enabled icon otherwise; nothing happens
     * when the menu has no shop item.
     */
    private void updateShopIconIfNecessary(Menu menu) {
        MenuItem iteminfo = menu.findItem(R.id.action_shop);
        if (iteminfo != null) {
            boolean shop_alert = GalsalioContext.getInstance().getContentModel().newStuff;
            if (shop_alert) {
                iteminfo.setIcon(R.drawable.z_ani_ic_ad_selected);
            } else {
                iteminfo.setIcon(R.drawable.z_ani_ic_ad_enabled);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves controller state only when isSafeToRun passes and the controller has been created.
        if (isSafeToRun()) {
            if (charController != null) {
                charController.saveState();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The service is stopped after the default back handling has run.
        stopService();
    }

    @Override
    public void goToRecordScreen() {
        int flowOrigin;
        // ORIGIN_VIDEOLIST is passed on as is. Every other origin is reported as ORIGIN_CAROUSEL,
        // the slide menu.
        if (getFlowOrigin() == ORIGIN_VIDEOLIST) {
            flowOrigin = ORIGIN_VIDEOLIST;
            GalsalioContext.tracker().trackAdjust(AdjustEvent.START_CREATION_VIDEOLIST_FAB);
        } else {
            flowOrigin = ORIGIN_CAROUSEL;
            GalsalioContext.tracker().trackAdjust(AdjustEvent.START_CREATION_SLIDE_MENU);
        }

        Intent intent = getNavigation().getCreatorIntent(this, getApp().getJob(), flowOrigin, false);
        MaterialAnimations.launchActivityWithTransition(this, intent);
    }

    private void onShop() {
        // Records the shop tab event before navigating to the shop screen.
        GalsalioContext.tracker().sendEvent(new EventInfo(TrackingInfo.UserActions.tab_shop));
        goToShopScreen();
    }
}
