/*
 * Runs the shop screen: a bundle list fragment, plus a detail panel when the layout has room for
 * one. The layout decides the mode. If it contains the detail container, picks open in a fragment
 * beside the list; otherwise they start separate activities. selectedBundleId records what the
 * panel shows: a positive id is a bundle, -1 is the voting form and 0 is nothing chosen. It is
 * read from the intent or the saved state at creation and written back in onSaveInstanceState, so
 * the panel comes back after a rotation. Fragment callbacks feed the list highlight, the panel and
 * the current job; after a purchase, the "mode" extra decides whether the shop closes.
 */
package com.galsalio.sdk.ui.shop;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.widget.Toast;

import com.galsalio.sdk.R;
import com.galsalio.sdk.config.GalsalioConfiguration;
import com.galsalio.sdk.content.iab.IBillingManager;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.errors.ErrorMessage;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.menu.DLActivityConfiguration;
import com.galsalio.sdk.menu.DLMenuComponent;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.ContentJSONModel;
import com.galsalio.sdk.tasks.VideoSendPreparer;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.tracker.EventInfo;
import com.galsalio.sdk.tracker.TrackingInfo;
import com.galsalio.sdk.ui.base.BaseEntryPointActivity;
import com.galsalio.sdk.ui.settings.AgeGateDialog;
import com.galsalio.sdk.utils.MaterialAnimations;

public class TabletShopActivity extends BaseEntryPointActivity implements AgeGateDialog.OnAgeSelectedListener, BundleDetailFragment.Callbacks, ShopFragment.Callbacks, VotingFragment.Callbacks {
    private static final String TAG = "Galsalio.Shop.Activity";

    /**
     * Sentinel kept in selectedBundleId while the panel shows the voting form. It is negative so
     * it cannot clash with 0 (no selection) or with a real bundle id, and it survives recreation
     * through the saved "bundle_id".
     */
    private static final int VOTING_FRAGMENT_ID = -1;

    private IBillingManager mBillingManager;

    private ShopFragment mShopFragment;

    // true when the bundle detail panel is shown next to the bundle list
    private boolean mTwoPane;

    /**
     * Protected, so it can be changed outside this class. When false, make-a-wish opens an email
     * draft instead of the voting screen.
     */
    protected boolean useVotingActivity = true;

    // bundle selected on the list of bundles on the tablet layout
    private int selectedBundleId = 0;

    /**
     * Comes from the "mode" extra. MODE_FROM_BUNDLEBAR means a purchased bundle is put on the job
     * and the shop closes. Any other value keeps the shop open and drops the bundle from the list.
     */
    private int mActionAfterPurchase = BundleDetailActivity.MODE_DEFAULT;

    /**
     * Order matters: the layout is inflated before the list fragment is looked up, and the
     * selection is settled before the detail panel is built from it.
     */
    @Override @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onSafeCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onSafeCreate x");
        setTitle(this.getResources().getString(R.string.galsalio_shop_screentitle).toUpperCase());

        initContentView(R.layout.activity_shop);

        // When content is missing, creation stops here, so mShopFragment stays null and mTwoPane
        // stays false.
        if (checkForMissingContent())
            return;

        if (!GalsalioConfiguration.hasStoreAccount)
            showErrorDialog(ErrorMessage.SHOP_NO_GOOGLE_PLAY_ACCT);

        mShopFragment = (ShopFragment)
                getSupportFragmentManager().findFragmentById(R.id.bundle_list);

        // A null state means a fresh launch, so the extras apply. After recreation, the values
        // saved in onSaveInstanceState win over the intent.
        if (savedInstanceState == null)
        {
            mActionAfterPurchase = getIntent().getIntExtra("mode",
                    BundleDetailActivity.MODE_DEFAULT);
            selectedBundleId = getIntent().getIntExtra("bundle_id", 0);
            Log.d(TAG, "onCreate bundleId from intent - " + selectedBundleId);
        }
        else
        {
            mActionAfterPurchase = savedInstanceState.getInt("mode",
                    BundleDetailActivity.MODE_DEFAULT);
            selectedBundleId = savedInstanceState.getInt("bundle_id", 0);
            Log.d(TAG, "onCreate bundleId from savedinstancestate - " + selectedBundleId);
        }

        // Falls back to the first listed bundle. For example, a launch with no "bundle_id" extra
        // gives 0, so the list picks its first bundle. With an empty list this returns null, the
        // id stays 0 and no detail fragment is added.
        if (selectedBundleId == 0)
        {
            CharBundle selectedBundle = mShopFragment.selectFirstBundle();
            if (selectedBundle!=null) selectedBundleId = selectedBundle.getId();
            Log.d(TAG, "onCreate bundleId choose first bundle - " + selectedBundleId);
        }
        // Clears the content model's newStuff flag whenever the shop is created.
        GalsalioContext.getInstance().getContentModel().newStuff = false;

        // check if we're on tablet mode - only on tablet we have bundle detail panel
        if (findViewById(R.id.bundle_detail_container) != null)
        {
            // Only the tablet layout has this container, so mTwoPane and the billing manager are
            // set only here.
            initDetailScreen(savedInstanceState);
            if (mTopMenu!=null && mTopMenu instanceof DLMenuComponent)
            {
                ((DLMenuComponent)mTopMenu).applyShadows(true);
            }
        }

        // Phone-sized devices are locked to portrait; tablets keep free rotation.
        if (!this.getResources().getBoolean(R.bool.isTablet)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        GalsalioContext.tracker().trackAdjust(AdjustEvent.SCREEN_SHOP);
    }

    /**
     * Wraps the layout inside the top menu with the shop item highlighted. Shadows start off and
     * are switched on only in two-pane mode.
     */
    protected void initContentView(int layoutId) {
        DLMenuComponent menu = new DLMenuComponent(this);
        menu.highlightItemById(R.id.menu_shop);
        setContentView(menu, layoutId);
        menu.applyShadows(false);
    }

    /**
     * Builds or reconnects the panel for the restored selection. Id 0 leaves the panel empty.
     */
    private void initDetailScreen(Bundle savedInstanceState)
    {
        Fragment detailFragment = getDetailFragment();
        Log.i(TAG, "initDetailScreen savedInstanceState?=" + (savedInstanceState!=null) +
                " selectedBundleId=" + selectedBundleId + " detailFragment=" + detailFragment);

        mTwoPane = true;

        // Lets the list show a highlighted row, which only makes sense while a detail panel is
        // visible.
        mShopFragment.setSelectEnabled(true);

        mBillingManager = GalsalioContext.getInstance().getBillingManager();
        ContentJSONModel content = getApp().getContentModel();
        if (selectedBundleId > 0)
        {
            // No fragment in the container yet (fresh launch), so a new detail fragment is added
            // with both the content and the id.
            if (detailFragment == null && !(detailFragment instanceof BundleDetailFragment)) {
                Log.d(TAG, "initDetailScreen: new fragment id=" + selectedBundleId);

                BundleDetailFragment bundleDetailFragment;
                bundleDetailFragment = new BundleDetailFragment();
                bundleDetailFragment.setContent(content, selectedBundleId);
                bundleDetailFragment.setListener(this);

                getSupportFragmentManager().beginTransaction()
                        .add(R.id.bundle_detail_container, bundleDetailFragment)
                        .commit();
            } else {
                // After recreation the fragment manager restores the old fragment. It gets the
                // content again, without an id, and this new activity instance as its listener.
                Log.d(TAG, "initDetailScreen: existing fragment : id=" + selectedBundleId);
                BundleDetailFragment bundleDetailFragment = (BundleDetailFragment) detailFragment;

                bundleDetailFragment.setContent(content);
                bundleDetailFragment.setListener(this);
            }
        }
        else if (selectedBundleId == VOTING_FRAGMENT_ID)
        {
            // A restored voting fragment is kept as is; anything else in the container is
            // replaced.
            if (detailFragment != null && detailFragment instanceof VotingFragment) {
                Log.d(TAG, "initDetailScreen: existing voting fragment");
            } else {
                Log.d(TAG, "initDetailScreen: new voting fragment");
                VotingFragment votingFragment = new VotingFragment();

                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.bundle_detail_container, votingFragment)
                        .commit();
            }
        }
    }

    /**
     *
     * @return the fragment in the detail panel, or null if there is no detail panel
     */
    private Fragment getDetailFragment() {
        // Null both when the layout has no panel and when the panel is empty.
        if (findViewById(R.id.bundle_detail_container) != null) {
            FragmentManager manager = getSupportFragmentManager();
            return manager.findFragmentById(R.id.bundle_detail_container);
        }
        return null;
    }

    /**
     * Null when the panel is empty or holds the voting form.
     */
    private BundleDetailFragment getBundleDetailFragment() {
        Fragment f = getDetailFragment();
        BundleDetailFragment bdf = (f instanceof BundleDetailFragment) ? ((BundleDetailFragment)f) : null;
        return bdf;
    }

    @Override
    protected void onSafeStart() {
        trackScreen(TrackingInfo.Screen.SHOP);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registers on every resume and unregisters on every pause, so bus events reach the
        // activity only while it is in the foreground. Exceptions from the bus, or from a null
        // context or bus, are printed and swallowed so the lifecycle goes on.
        try{
            GalsalioContext.getInstance().getBusInstance().register(this);
        } catch (IllegalArgumentException e){
            e.printStackTrace();
        } catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        try{
            GalsalioContext.getInstance().getBusInstance().unregister(this);
        } catch (IllegalArgumentException e){
            e.printStackTrace();
        } catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Checked on every resume, so the age gate reappears each time it comes back to the
        // foreground while shouldBeShown holds.
        if (AgeGateDialog.shouldBeShown(this)) AgeGateDialog.show(this);
    }

    @Override
    public void onAgeGateDialogClosed(boolean isAgeSelected) {
        // The list is refreshed only when an age was actually chosen; cancelling changes nothing
        // but the toast.
        if (mShopFragment!=null && isAgeSelected)
            mShopFragment.updateAgeGate();

        if (isAgeSelected) {
            Toast.makeText(this, R.string.age_gate_toast_updated, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.age_gate_toast_canceled, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onTopMenuItemSelected(int itemId) {
        // Selecting the shop item is ignored, since this is already the shop.
        if (itemId != DLActivityConfiguration.ITEM_SHOP) {
            getApp().getNavController().handleMenuItem(this, itemId);
        }
    }

    @Override
    public void onBundleSelected(CharBundle bundle) {
        Log.d(TAG, "Bundle["+bundle+"] Selected");

        EventInfo.Builder eventBuilder = new EventInfo.Builder();
        EventInfo event = eventBuilder.catgeory(TrackingInfo.Category.USER_EVENTS)
                .action("package")
                .label(bundle.productId)
                .build();
        GalsalioContext.tracker().sendEvent(event);

        // Highlights the row before the panel changes, so list and panel agree on the same id.
        mShopFragment.setSelectedBundle(bundle.getId());

        // show the bundle details - or move to it's paging screen
        showOrGoToBundleDetails(bundle.getId(), false);
    }

    @Override
    public void onFeatureSelected(CharBundle feature) {
        Log.d(TAG, "Feature["+feature+"] Selected");

        EventInfo.Builder eventBuilder = new EventInfo.Builder();
        EventInfo event = eventBuilder.catgeory(TrackingInfo.Category.USER_EVENTS)
                .action(TrackingInfo.UserActions.feature)
                .label(feature.productId)
                .build();
        GalsalioContext.tracker().sendEvent(event);

        mShopFragment.setSelectedBundle(feature.getId());

        // show the bundle details - or move to it's paging screen
        showOrGoToBundleDetails(feature.getId(), true);
    }

    @Override
    public void onMakeAWish() {
        GalsalioContext.tracker().sendEvent(new EventInfo(TrackingInfo.UserActions.make_wish));

        Log.i(TAG, "onMakeAWish voting=" + useVotingActivity + "  2-pane=" + mTwoPane);
        // Voting is the default; the email path runs only when useVotingActivity was set to false.
        if (useVotingActivity) {
            openWishVotingScreen();
        } else {
            composeWishEmail();
        }
    }

    protected void composeWishEmail()
    {
        String[] recipients = new String[] { this.getString(R.string.galsalio_support_email) };
        String subject = this.getString(R.string.galsalio_shop_makewishemail_subject);
        String text = this.getString(R.string.galsalio_shop_makewishemail_texthtml);

        VideoSendPreparer.sendGmail(this, subject, text, recipients);
    }

    protected void openWishVotingScreen() {
        // In two-pane mode the form replaces whatever the panel shows, and the id is set to -1 so
        // a saved state restores the form. On phones a separate activity opens and
        // selectedBundleId is left unchanged.
        if (mTwoPane) {
            // show voting screen in the tablet
            VotingFragment votingFragment = new VotingFragment();

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.bundle_detail_container, votingFragment)
                    .commit();

            selectedBundleId = VOTING_FRAGMENT_ID;
        }
        else {
            Intent intent = new Intent(this, VotingActivity.class);

            startActivity(intent);
        }
    }

    /**
     * use the current content model to show either the bundle details or move
     * to bundle details activity with paging. (if it's not on tablet mode - the screen size is
     * not wide enough - there's no bundle details area in this activity).
     * @param bundleId
     */
    private void showOrGoToBundleDetails(int bundleId, boolean feature)
    {
        // A new fragment is created on every pick, even for the same id. The old one loses its
        // listener first, so it cannot call back into the activity while it is being removed.
        if (mTwoPane) {
            BundleDetailFragment existingFragment = getBundleDetailFragment();
            if (existingFragment != null) {
                existingFragment.setListener(null);
            }

            BundleDetailFragment newFragment = new BundleDetailFragment();
            newFragment.setListener(this);

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.bundle_detail_container, newFragment)
                    .commit();

            ContentJSONModel content = getApp().getContentModel();
            // commit only schedules the transaction, so setContent still runs before the new
            // fragment builds its views.
            newFragment.setContent(content, bundleId);

            selectedBundleId = bundleId;

            Log.d(TAG, "showOrGoToBundleDetails - create new fragment id=" + selectedBundleId);
        }
        else {
            goToBundleScreen(bundleId, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // When isSafeToRun is false the result is dropped entirely, and super is not called
        // either.
        if(isSafeToRun())
        {
            // Pass on the activity result to the helper for handling
            if (mBillingManager == null ||
                    !mBillingManager.handleActivityResult(requestCode, resultCode, data)) {
                // not handled, so handle it ourselves
                super.onActivityResult(requestCode, resultCode, data);
            }
            else {
                Log.d(TAG, "onActivityResult handled by BillingManager.");
            }
        }
    }


    /**
     * Save the shopping mode and the selected bundle id
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match those read in onSafeCreate. The id may be -1, which makes the next creation
        // restore the voting panel.
        outState.putInt("mode", mActionAfterPurchase);
        outState.putInt("bundle_id", selectedBundleId);
    }

    private boolean checkConnectivity() {
        // Shows the no-internet error and reports false when offline.
        if (!isNetworkAvailable()) {
            showErrorDialog(ErrorMessage.SHOP_NO_INTERNET);
            return false;
        }
        return true;
    }

    /**
     * Called after the bundle was purchased
     * @param bundle
     */
    @Override
    public void onBundlePurchased(CharBundle bundle) {
        // In MODE_FROM_BUNDLEBAR the bundle replaces the job's bundle, the story is cleared and
        // the shop closes back to the caller. In any other mode the shop stays open and only the
        // list loses the purchased bundle; the panel is not changed.
        Log.d(TAG, "onBundlePurchased - " + mActionAfterPurchase);

        // MODE_FROM_BUNDLEBAR: use the purchased bundle right away
        if (mActionAfterPurchase == BundleDetailActivity.MODE_FROM_BUNDLEBAR)
        {
            getApp().getJob().setBundle(bundle);
            getApp().getJob().setStory(null);
            finish();
        }
        else
        {
            mShopFragment.removeBundle(bundle);
        }
    }

    /**
     * Use the bundle and go back to the home screen
     * @param bundle
     */
    @Override
    public void onUseNowSelected(CharBundle bundle) {
        // Same job update as the mode 1 purchase path. After it, the home is opened instead of
        // just closing this screen.
        getApp().getJob().setBundle(bundle);
        getApp().getJob().setStory(null);

        // This activity is not finished directly. If the home screen is already in the task,
        // FLAG_ACTIVITY_CLEAR_TOP brings it forward and removes the activities above it, this one
        // included.
        Intent intent = getNavigation().getHomeIntent(this);
        // clear the stack (from the activities started on top of the home screen).
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Alert the user after the vote was sent
     */
    @Override
    public void onVoteSent(boolean isSuccess) {
        // A failed vote shows nothing here.
        if (isSuccess) {
            Toast toast = Toast.makeText(this, getString(R.string.galsalio_voting_thankyou), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onBackPressed() {
        // super finishes the activity; the transition helper then applies the exit animation.
        super.onBackPressed();
        MaterialAnimations.finishActivityWithTransition(this);
    }
}
