/*
 * Hosts BundleDetailFragment for one bundle and decides what happens after the user buys or picks
 * it. The mode extra is read on first creation and restored from saved state after that. It
 * chooses the follow-up: return to the bundle bar, continue a video clone into the creator, or
 * hand a result back to a story picker. Preview mode only sets mHideSettings. The fragment gets
 * the content model directly and calls back through onBundlePurchased and onUseNowSelected.
 * Activity results go to the billing manager first.
 */
package com.galsalio.sdk.ui.shop;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.widget.FrameLayout;

import com.galsalio.sdk.R;
import com.galsalio.sdk.content.iab.IBillingManager;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.errors.ErrorMessage;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.menu.ActionbarController;
import com.galsalio.sdk.models.BGStage;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.CharCategory;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.models.ContentJSONModel;
import com.galsalio.sdk.models.job.JobCreator;
import com.galsalio.sdk.tabnav.TabsController;
import com.galsalio.sdk.tracker.TrackingInfo;
import com.galsalio.sdk.tracker.localytics.LocalyticsScreen;
import com.galsalio.sdk.ui.base.BaseEntryPointActivity;
import com.galsalio.sdk.utils.MaterialAnimations;
import com.galsalio.sdk.utils.UIUtils;
import com.galsalio.sdk.video.VideoCloneHelper;

import java.util.List;

public class BundleDetailActivity extends BaseEntryPointActivity implements BundleDetailFragment.Callbacks {

    private static final String TAG = DefaultLogger.makeLogTag(BundleDetailActivity.class);
    /**
     * Intent extra and saved-state key for the post-purchase mode; the MODE_ constants below are
     * its values.
     */
    public static final String ARG_MODE = "mode";
    public static final int MODE_FROM_BUNDLEBAR = 1;
    public static final int MODE_CLONE_VIDEO = 2;

    public static final int MODE_DEFAULT = 0;
    public static final int MODE_PREVIEW = 3;

    public static final int MODE_FROM_STORY_PICKER = 4;

    private IBillingManager mBillingManager;

    private boolean mHideSettings = false;
    /**
     * Starts as MODE_DEFAULT. In that mode onBundlePurchased does nothing, and finishWithStory
     * only updates the job without closing the screen.
     */
    private int mActionAfterPurchase = MODE_DEFAULT;

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        ActionbarController mTopMenu = new ActionbarController(this, R.menu.menu_empty);
        setContentView(mTopMenu, R.layout.activity_shop_bundle_detail);

        ContentJSONModel content = getApp().getContentModel();
        // Both checks throw before any fragment is created, so this screen never shows a bundle
        // without loaded content and categories.
        if (content == null) throw new IllegalStateException("Cannot display shop - missing content");
        List<CharCategory> categories = content.categories;
        if (categories == null) throw new IllegalStateException("Cannot display shop - missing categories");

        mBillingManager = GalsalioContext.getInstance().getBillingManager();

        if (savedInstanceState == null) {
            mActionAfterPurchase = getIntent().getIntExtra(ARG_MODE, MODE_DEFAULT);

            // A missing bundle_id extra falls back to 0.
            int bundleId = getIntent().getIntExtra("bundle_id", 0);

            BundleDetailFragment f = new BundleDetailFragment();
            //pass data to fragment through content model (do not use intent extras)
            f.setContent(content, bundleId);
            f.setListener(this);

            getSupportFragmentManager().beginTransaction().add(R.id.bundle_detail_container, f).commit();

        } else {

            //Screen was rotated or config. changed, can be recreated
            mActionAfterPurchase = savedInstanceState.getInt(ARG_MODE, MODE_DEFAULT);

            // After recreation the fragment manager already holds the fragment. It is looked up
            // and given the listener and content again instead of a second one being added; the
            // bundle id is not passed again.
            BundleDetailFragment f = (BundleDetailFragment) getSupportFragmentManager().findFragmentById(R.id.bundle_detail_container);
            f.setListener(this);
            f.setContent(content);
        }

        mHideSettings = (mActionAfterPurchase == MODE_PREVIEW);

        //tracker
        GalsalioContext.tracker().sendView(TrackingInfo.Screen.PACKAGE.name());
        GalsalioContext.getInstance().getTracker().trackLocalytics(LocalyticsScreen.BUNDLE_DETAILS());
    }

    @Override
    protected void onResume() {
        super.onResume();
        DefaultLogger.d(TAG, "onResume cc");

        // Runs on every resume, so the tablet landscape sizing is applied again after a rotation.
        setTabletLandsLayout();
    }

    /**
     * If tablet and it is in landscape, resize and position the BundleDetailFragment
     */
    private void setTabletLandsLayout() {
        if (this.getResources().getBoolean(R.bool.isTablet)) {
            if (UIUtils.isLandscape(this)) {
                FrameLayout creatorCard = (FrameLayout) findViewById(R.id.bundle_detail_container);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        (int) this.getResources().getDimension(R.dimen.shop_bundle_detail_width), FrameLayout.LayoutParams.MATCH_PARENT);
                lp.gravity = Gravity.CENTER;
                creatorCard.setLayoutParams(lp);
            }
        } else {
            // Phones are locked to portrait. Tablets in portrait leave the container's layout
            // unchanged.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the mode lets the else branch in onSafeCreate restore it after a configuration
        // change, because the intent extra is read only on first creation.
        outState.putInt(ARG_MODE, mActionAfterPurchase);
    }

    @Override
    protected void onSafeStart() {
        trackScreen(TrackingInfo.Screen.PACKAGE_DETAIL);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!isSafeToRun()) return false;

        mTopMenu.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public void onTopMenuItemSelected(int id) {
        if (id == android.R.id.home) {
            finish();//just finish the activity
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isSafeToRun()) return;

        DefaultLogger.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // The billing manager gets the first chance at every result; only results it does not
        // handle reach the superclass.
        if (mBillingManager.handleActivityResult(requestCode, resultCode, data)) {
            DefaultLogger.d(TAG, "onActivityResult handled by IBillingManager.");

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows the no-internet error dialog and returns false when no network is available; returns
     * true otherwise.
     */
    public boolean checkConnectivity() {
        if (!isNetworkAvailable()) {
            showErrorDialog(ErrorMessage.SHOP_NO_INTERNET);
            return false;
        }
        return true;
    }

    @Override
    public void onBundlePurchased(CharBundle bundle) {
        JobCreator job = getApp().getJob();
        DefaultLogger.d(TAG, "onBundlePurchased - mode=" + mActionAfterPurchase);

        if (mActionAfterPurchase == MODE_FROM_BUNDLEBAR) {
            job.setBundle(bundle);
            job.setStory(null);

            MaterialAnimations.finishActivityWithTransition(this);

        } else if (mActionAfterPurchase == MODE_CLONE_VIDEO) {

            // If the job has a cloned video id, the clone helper handles the purchase. Otherwise
            // the job gets the bundle, its first story and that story's first background, if the
            // story has any stages.
            if (job.getClonedVideoId() != null) {

                VideoCloneHelper.clonedVideoBundlePurchased(this);

            } else {
                CharStory story = bundle.getStories().get(0);
                job.setBundle(bundle);
                job.setStory(story);

                //set the first bg as default
                List<BGStage> bgs = story.getStages();
                if (bgs != null && !bgs.isEmpty()) {
                    job.setBackground(bgs.get(0));
                }
            }

            //finish this activity
            finish();

            //call creator with cloned video
            CharStory story = bundle.getStories().get(0);
            // A story with nodeAnimation opens the home screen's creation tab with that story id
            // and clears the activities above home. Any other story opens the creator for the job
            // with origin ORIGIN_VIDEOLIST.
            if (story.nodeAnimation) {
                Intent intent = GalsalioContext.getInstance().getNavController().getHomeIntent(this);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("navigate_to_tab", TabsController.TAB_CREATION);
                intent.putExtra("story_id", story.getId());
                MaterialAnimations.launchActivityWithTransition(this, intent);

            } else {
                MaterialAnimations.launchActivityWithTransition(this,
                        getNavigation().getCreatorIntent(this, job, ORIGIN_VIDEOLIST, true));
            }

        } else if (mActionAfterPurchase == MODE_FROM_STORY_PICKER) {

            finishWithStory(bundle);

        }
    }

    @Override
    public void onUseNowSelected(CharBundle bundle) {
        finishWithStory(bundle);
    }

    private void finishWithStory(CharBundle bundle) {
        getApp().getJob().setBundle(bundle);
        getApp().getJob().setStory(null);
        // Only story-picker mode returns a result and closes the screen. In any other mode this
        // sets the job's bundle, clears its story and leaves the activity open.
        if (mActionAfterPurchase == MODE_FROM_STORY_PICKER) {

            Intent current = getIntent();
            // The incoming intent is returned as the result. Putting current_story_id again keeps
            // the value it already had, and -1 means the extra was absent.
            int storyId = current.getIntExtra("current_story_id", -1);
            if (storyId != -1) {
                current.putExtra("current_story_id", storyId);
            }
            setResult(RESULT_OK, current);
            MaterialAnimations.finishActivityWithTransition(this);
        }
    }
}
