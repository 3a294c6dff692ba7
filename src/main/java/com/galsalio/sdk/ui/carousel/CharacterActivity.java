package com.galsalio.sdk.ui.carousel;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import com.faizmalkani.floatingactionbutton.FloatingActionButton;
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
import com.galsalio.sdk.ui.carousel.adapters.CharacterController;

/**
 * The main SDK UI entry point. Here the user can choose what character and animation they want to create a video
 * with. This activity loads two sub fragments, one with the list of available characters and one with the lists
 * of available animations.
 *
 */
public class CharacterActivity extends BaseEntryPointActivity implements CharacterController.CharacterControllerListener {
    public static final String TAG = "Galsalio.UI.Home";

    private CharacterController charController;
    private boolean showCloseInMenu = false;
    private FloatingActionButton fabButton;

    @Override
    public void onSafeCreate(Bundle savedInstanceState) {
        // Flow origin ORIGIN_VIDEOLIST swaps the actionbar menu for the close variant.
        // goToCreatorScreen also reads it to pick the tracking event and fab origin.
        showCloseInMenu = getFlowOrigin() == ORIGIN_VIDEOLIST;

        setTitle(getResources().getString(R.string.galsalio_animation_selection_screentitle).toUpperCase());
        GalsalioContext.tracker().sendView(TrackingInfo.Screen.START.name());

        // set the content view
        initiateContentView(R.layout.activity_carousel);

        // if we are not a tablet we allow only vertical orientation
        if (!getResources().getBoolean(R.bool.isTablet))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Log.d(TAG, "Activity home view was created");

        fabButton = (FloatingActionButton) findViewById(R.id.fabbutton);
        // Some layouts have no fab, hence the null check.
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
        // Needs charController, which is only created in onSafeStart.
        charController.selectCurrentStory();
    }

    /**
     * The menu component is fully configured, except shadows, before it is handed to
     * setContentView together with the layout.
     */
    protected void initiateContentView(int layoutId) {
        DLMenuComponent component = new DLMenuComponent(this);

        // apply the actionbar menu
        if (showCloseInMenu)
            component.addActionbar(R.menu.menu_home_close);
        else
            component.addActionbar(R.menu.menu_home);

        // select the animation item by default
        component.highlightItemById(R.id.menu_animation);

        // set content on the drawer
        this.setContentView(component, layoutId);

        // disable shadows for this screen
        component.applyShadows(false);
    }

    /**
     * Fragments are looked up by id in the inflated layout, so this must run after
     * initiateContentView.
     */
    protected void initFragments() {
        // get fragments
        BundleSelectorFragment bar = (BundleSelectorFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_bundles);
        StorySelectorFragment story = (StorySelectorFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_stories);

        charController = new CharacterController(this, this, bar, story);
    }

    @Override
    public void onTopMenuItemSelected(int id) {
        Log.d(TAG, "onNavItemSelected - " + id);

        // action_delete closes the screen. The animation item is ignored because this is that
        // screen, and every other id goes to the app navigation controller.
        if (id == R.id.action_delete)
            finish();
        else if(id == R.id.action_shop)
            onShop();
        else if(id != DLActivityConfiguration.ITEM_ANIMATION) {
            // handled by the app nav controller
            getApp().getNavController().handleMenuItem(this, id);
        }
    }

    @Override
    protected void onSafeStart() {
        Log.v(TAG, "onSafeStart");

        // The controller is built once and reused on later starts. init still runs on every start
        // with the current content model.
        if (charController == null)
            initFragments();

        trackScreen(TrackingInfo.Screen.ANIMATION);
        ContentJSONModel content = getApp().getContentModel();
        setShopNew(content.newStuff);

        charController.init(content);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mTopMenu != null) {
            mTopMenu.syncState();
        }
    }

    private void setShopNew(boolean newContent) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // State is saved only when the activity is safe to run and the controller exists.
        if (isSafeToRun()) {
            if (charController != null)
                charController.saveState();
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
        stopService();
    }

    @Override
    public void goToCreatorScreen() {
        // ORIGIN_CAROUSEL unless the flow origin is ORIGIN_VIDEOLIST, which matches the event
        // tracked in each branch.
        int fabOrigin = ORIGIN_CAROUSEL;
        if (getFlowOrigin() == ORIGIN_VIDEOLIST) {
            GalsalioContext.tracker().trackAdjust(AdjustEvent.START_CREATION_VIDEOLIST_FAB);
            fabOrigin = ORIGIN_VIDEOLIST;
        } else {
            GalsalioContext.tracker().trackAdjust(AdjustEvent.START_CREATION_SLIDE_MENU);
        }

        startActivity(getNavigation().getCreatorIntent(this, getApp().getJob(), fabOrigin, false));
    }

    private void onShop() {
        GalsalioContext.tracker().sendEvent(new EventInfo(TrackingInfo.UserActions.tab_shop));
        getNavigation().handleMenuItem(this, DLActivityConfiguration.ITEM_SHOP);

    }
}
