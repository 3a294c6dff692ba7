/*
 * Runs the story picker screen. When the view is created it builds a StoryPickerController over
 * the layout, restores the last filter, reattaches the record and bundle-task dialogs, fills the
 * list and tells the host activity that the controller is ready. Controller callbacks for the
 * record, shop, login, task and ad screens come back here and become dialogs or activity launches.
 * Results from the shop and ad activities return through onActivityResult, which selects the story
 * again. A finished ad unlocks the story: its bundle is downloaded first when not owned, and the
 * unlock is then logged. The host must be a BaseEntryPointActivity that also implements
 * StoryPickerControllerListener, and the fragment receives video bus events only between onStart
 * and onStop.
 */
package com.galsalio.sdk.ui.storypicker.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Subscribe;
import com.galsalio.sdk.R;
import com.galsalio.sdk.config.GalsalioConstants;
import com.galsalio.sdk.content.ContentUpdateManager;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.models.ContentJSONModel;
import com.galsalio.sdk.tasks.BundleDownloader;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.tracker.TrackingInfo;
import com.galsalio.sdk.tracker.localytics.LocalyticsEvent;
import com.galsalio.sdk.ui.ads.AdUtils;
import com.galsalio.sdk.ui.base.BaseEntryPointActivity;
import com.galsalio.sdk.ui.base.BaseFragment;
import com.galsalio.sdk.ui.creator.storyPickerCreator.SPBundleTaskDialog;
import com.galsalio.sdk.ui.creator.storyPickerCreator.SPRecordDialogFragment;
import com.galsalio.sdk.ui.profiles.UserMainLogInActivity;
import com.galsalio.sdk.ui.shop.BundleDetailActivity;
import com.galsalio.sdk.ui.storypicker.MyStoriesGridFragment;
import com.galsalio.sdk.ui.storypicker.StoryPickerController;
import com.galsalio.sdk.ui.storypicker.adapters.FilterItem;
import com.galsalio.sdk.ui.storypicker.interfaces.ICharacterListener;
import com.galsalio.sdk.ui.video.events.VideoEventBus;
import com.galsalio.sdk.utils.MaterialAnimations;
import com.galsalio.sdk.utils.ottoevents.OnAgeUpdatedEvent;
import com.galsalio.sdk.utils.ottoevents.StoryPopupReqEvent;

/**
 * The bundle downloader, the record dialog, the my-stories grid and character clicks all report
 * back to this one fragment, so they share the state held in its fields.
 */
public class StoryPickerFragment extends BaseFragment implements
        BundleDownloader.BundleDownloadListener,
        SPRecordDialogFragment.ISPRecordDialogListener,
        MyStoriesGridFragment.MyStoriesFragmentListener,
        ICharacterListener
{
    protected final static String TAG = DefaultLogger.makeLogTag(StoryPickerFragment.class);
    /**
     * Request codes for the shop detail and ad activities. onActivityResult tells the two results
     * apart by these values, so they must stay distinct.
     */
    public final static int REQUEST_OWN_BUNDLE = 321;
    public final static int REQUEST_AD_STORY = 322;

    public final static String STORY_ID = "story_id";
    /**
     * Intent extra key that carries the story id to the shop activity and back in both results.
     * When the extra is missing, onActivityResult reads -1 and does nothing.
     */
    public final static String CURRENT_STORY_ID = "current_story_id";
    public final static String STORY_AD_TIME_SPENT = "story_ad_time_spent";

    /**
     * These tags are used both to show the dialogs and, in init, to find instances that survived a
     * configuration change.
     */
    private static final String SPRECORD_DIALOG_TAG = "SPRecordDlg";
    private static final String SPTASK_DIALOG_TAG = "SPBundleTaskDlg";
    private static final String LAST_FILTER = "LAST_FILTER";

    /**
     * Set in onAttach and cleared in onDetach. Most navigation callbacks check it for null before
     * launching anything.
     */
    private BaseEntryPointActivity mActivity;
    /**
     * Static, so it outlives this instance. A story unlocked by an ad while no controller exists
     * is stored here and selected in the next onResume, then reset to 0. A value of 0 means
     * nothing is pending.
     */
    private static int mUnlockedStoryId = 0;
    /**
     * Created in init. It stays null when init skips setup, and every caller here checks it before
     * use.
     */
    public StoryPickerController mStoryPickerController;
    private SPRecordDialogFragment mSPRecordDialogFragment;
    private SPBundleTaskDialog mSPBundleTaskDialog;
    private ContentUpdateManager mContentHelper;

    // State for unlocking a story by watching an ad
    private BundleDownloader mBundleDownloader;
    /**
     * Set by onStoryAdTaskFinished and read later by onStoryUnlocked, which may run only after an
     * asynchronous bundle download finishes.
     */
    private CharBundle mBundle;
    private CharStory mCharStory;
    /**
     * Set true when an ad finishes. The next showStoryPopup passes it to the new record dialog and
     * clears it, so only one popup shows the unlocked state.
     */
    private boolean mShowUnlocked;

    /**
     * Filter restored into the child fragments when the view is built.
     */
    private FilterItem mLastFilter;
    
    public static StoryPickerFragment newInstance() {
        StoryPickerFragment f = new StoryPickerFragment();
        return f;
    }
    
    /**
     * After StoryPickerFragment is initialized it calls a method on their hosting activity which
     * activity should override and implements StoryPickerControllerListener interface
     */
    public interface StoryPickerControllerListener {
        public void onStoryPickerControllerInitialized();
    }
    
    public interface StoryActionListener {
        void onStoryItemSelected(CharStory story, int position);

        void onLoginRequired();
    }

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them;
     * newInstance wraps it.
     */
    public StoryPickerFragment() {
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_story_picker, container, false);

        // Saved state takes priority over a live controller's filter.
        if(savedInstanceState != null) {
            mLastFilter = (FilterItem) savedInstanceState.getSerializable(LAST_FILTER);
        } else if (mStoryPickerController != null) {
            // A view re-made while the fragment lives (its tab refreshed) keeps the shown filter.
            mLastFilter = mStoryPickerController.getCurrentFilter();
        }

        // init depends on mActivity, which onAttach sets before onCreateView runs.
        init(rootView);

        // A tracking failure is only logged, so it cannot stop the view from being returned.
        try {
            GalsalioContext.tracker().sendView(TrackingInfo.Screen.STORYPICKER.name());
        } catch (Exception e) {
            DefaultLogger.d(TAG, e.getMessage());
        }

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        
        // Only a tab that becomes visible counts as navigation to the creator.
        if(isVisibleToUser) {
            GalsalioContext.tracker().trackAdjust(AdjustEvent.NAV_CREATOR);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // contentNeedsRefresh clears the stored flag as it reads it, so the age event is posted
        // once per change.
        if(contentNeedsRefresh()) {
            GalsalioContext.getInstance().getBusInstance().post(new OnAgeUpdatedEvent());
        }

        // Delivers an unlock recorded while no controller existed. The id is cleared even when the
        // controller is still null, so that pending selection is dropped.
        if (mUnlockedStoryId > 0) {
            if (mStoryPickerController != null) {
                mStoryPickerController.onStoryItemSelected(mUnlockedStoryId);
            }
            mUnlockedStoryId = 0;
        }
    }

    private void init(View rootView) {
        // When either check fails nothing is built and the controller stays null. The callbacks
        // below then skip their controller calls.
        if (mActivity != null && GalsalioContext.isInitialized()) {
            mContentHelper = new ContentUpdateManager(getActivity());

            mStoryPickerController = new StoryPickerController(mActivity, this);
            mStoryPickerController.initChildFragments(rootView, mLastFilter);

            // Reuse dialogs that survived a configuration change
            FragmentManager manager = mActivity.getSupportFragmentManager();
            Fragment fragment = manager.findFragmentByTag(SPRECORD_DIALOG_TAG);
            if (fragment != null && fragment instanceof SPRecordDialogFragment) {
                mSPRecordDialogFragment = (SPRecordDialogFragment) fragment;
            }

            if (mSPRecordDialogFragment == null) {
                mSPRecordDialogFragment = SPRecordDialogFragment.newInstance();
            }
            
            // Listener and controller are set again every time because a reused dialog still holds
            // the previous controller.
            mSPRecordDialogFragment.setListener(this);
            mSPRecordDialogFragment.setController(mStoryPickerController);

            fragment = manager.findFragmentByTag(SPTASK_DIALOG_TAG);
            if (fragment != null && fragment instanceof SPBundleTaskDialog) {
                mSPBundleTaskDialog = (SPBundleTaskDialog) fragment;
            }

            if (mSPBundleTaskDialog == null) {
                mSPBundleTaskDialog = SPBundleTaskDialog.newInstance();
            }
            mSPBundleTaskDialog.setController(mStoryPickerController);

            // A failure while populating is only logged, so the host still receives
            // onStoryPickerControllerInitialized. That cast throws ClassCastException if the host
            // does not implement the interface.
            try {
                mStoryPickerController.populateList();
            } catch (Exception e) {
                DefaultLogger.e(TAG, e);
            }

            ((StoryPickerControllerListener)mActivity).onStoryPickerControllerInitialized();
        }
        else
        {
            DefaultLogger.e(TAG, "Activity null");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host is not a BaseEntryPointActivity.
        mActivity = (BaseEntryPointActivity) activity;
    }

    @Override
    public void onDetach() {
        mActivity = null;
        super.onDetach();
    }

    @Override
    public void goToRecordScreen() {
        if (mActivity == null) {
            DefaultLogger.e(TAG, "Activity null");
        } else {
            // Posting to the main looper moves the popup onto the UI thread on a later pass,
            // whichever thread the callback came from.
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    showStoryPopup();
                }
            });
        }
    }

    private void showStoryPopup() {
        // An added dialog is updated in place. Otherwise a fresh instance is made and handed the
        // pending unlock flag, which is cleared here even if the dialog cannot be shown.
        if(!mSPRecordDialogFragment.isAdded()) {
            mSPRecordDialogFragment = SPRecordDialogFragment.newInstance();
            mSPRecordDialogFragment.setUnlockEnabled(mShowUnlocked);
            mShowUnlocked = false;
            mSPRecordDialogFragment.setListener(this);
            mSPRecordDialogFragment.setController(mStoryPickerController);

            try {
                // A dialog shown after state is saved throws IllegalStateException, so showing is
                // skipped unless the fragment is resumed.
                if (mActivity != null && isResumed()) {
                    mSPRecordDialogFragment.show(mActivity.getSupportFragmentManager(), SPRECORD_DIALOG_TAG);
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } else { // the dialog is already shown, so update it
            mSPRecordDialogFragment.updateJob();
        }

    }
    
    /**
     * Callback when user wants to download & shop bundle
     */
    @Override
    public void goToBundleScreen(int bundleId, int storyId, int actionAfterPurchase) {
        if (mActivity == null) {
            DefaultLogger.e(TAG, "Activity null");
        } else {
            Intent intent = GalsalioContext.getInstance().getNavController().getShopDetailIntent(mActivity, bundleId,
                    BundleDetailActivity.MODE_FROM_STORY_PICKER);
            // The story id travels with the intent so the shop result can report which story to
            // select again.
            intent.putExtra(CURRENT_STORY_ID, storyId);

            MaterialAnimations.launchActivityForResultWithTransition(mActivity, intent, REQUEST_OWN_BUNDLE);
        }
    }

    @Override
    public void goToLoginScreen() {
        if (mActivity == null) {
            DefaultLogger.e(TAG, "Activity null");
        } else {
            Intent intent = GalsalioContext.getInstance().getNavController().getLogInActivityIntent(mActivity);
            intent.putExtra("Source", UserMainLogInActivity.UserLoginSource.MINE.name());
            MaterialAnimations.launchActivityForResultWithTransition(getActivity(), intent, 1639);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // When init skipped setup there is no controller, so no filter is saved and the next view
        // starts without one.
        if(mStoryPickerController != null) {
            outState.putSerializable(LAST_FILTER, mStoryPickerController.getCurrentFilter());
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Reads a one-shot flag. For example, if age_updated is true, it is removed and true is
     * returned; the next call returns false.
     */
    private boolean contentNeedsRefresh() {
        boolean contentNeedsRefresh = false;

        // Uses mActivity, so this must only run while the fragment is attached, as it does from
        // onResume.
        final SharedPreferences sharedPrefs = mActivity.getSharedPreferences(
                GalsalioConstants.GALSALIO_SHARED_PREFS, 0);

        if (sharedPrefs.getBoolean("age_updated", false)) {
            sharedPrefs.edit().remove("age_updated").apply();
            contentNeedsRefresh = true;
        }

        return contentNeedsRefresh;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // For example, a shop result carrying story 12 leads to onStoryItemSelected(12). A value
        // of -1 means the extra was absent.
        if (requestCode == REQUEST_OWN_BUNDLE) {
            if (data != null) {
                int currentStoryId = data.getIntExtra(CURRENT_STORY_ID, -1);
                if (currentStoryId != -1 && mStoryPickerController != null) {
                    mStoryPickerController.onStoryItemSelected(currentStoryId);
                }
            }
        } else if (requestCode == REQUEST_AD_STORY) {
            if (data != null) {
                int currentStoryId = data.getIntExtra(CURRENT_STORY_ID, -1);
                if (currentStoryId != -1) {
                    // Any result other than RESULT_OK, such as a cancelled ad, selects the story
                    // again without unlocking it.
                    if (resultCode== Activity.RESULT_OK){ //the ad was watched and finished.
                        ContentJSONModel model = GalsalioContext.getInstance().getContentModel();
                        if (model != null) {
                            CharStory charStory = model.getStory(currentStoryId);
                            onStoryAdTaskFinished(charStory);
                        }
                    } else {
                        if (mStoryPickerController != null) {
                            mStoryPickerController.onStoryItemSelected(currentStoryId);
                        }
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Otto delivers this only while the fragment is registered, between onStart and onStop. A
     * storyId of -1 is ignored.
     */
    @Subscribe
    public void onStoryPopupReqEvent(StoryPopupReqEvent event) {
        if(event.storyId != -1 && mStoryPickerController != null) {
            mStoryPickerController.onStoryItemSelected(event.storyId);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration errors are logged instead of thrown. Otto raises IllegalArgumentException
        // for a repeated register or for unregistering an object that is not registered.
        try {
            VideoEventBus.get().register(this);
        } catch (NullPointerException e) {
            DefaultLogger.e(TAG, e);
        } catch (IllegalArgumentException e) {
            DefaultLogger.e(TAG, e);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            VideoEventBus.get().unregister(this);
        } catch (NullPointerException e) {
            DefaultLogger.e(TAG, e);
        } catch (IllegalArgumentException e) {
            DefaultLogger.e(TAG, e);
        }
    }

    /**
     * Handle clicks on characters which is locked
     *
     * @param charStory the locked story
     */
    @Override
    public void goToTaskScreen(final CharStory charStory) {
        if (mActivity == null) {
            DefaultLogger.e(TAG, "Activity null");
        } else {
            charStory.taskName = "watchAd";
            if (!TextUtils.isEmpty(charStory.taskName) && charStory.taskName.equals("watchAd")) {

                // As in goToRecordScreen, the popup is posted to the main looper so it is shown on
                // the UI thread.
                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showStoryTaskPopup(charStory);
                    }
                });
            }
        }
    }

    /**
     * Show task popup for locked story (free AdUnit)
     *
     * @param charStory the locked story
     */
    private void showStoryTaskPopup(CharStory charStory) {
        // An added dialog is reused; otherwise a new one is made. Controller and story are set on
        // every call so the dialog reflects the story just clicked.
        if(mSPBundleTaskDialog == null || !mSPBundleTaskDialog.isAdded()) {
            mSPBundleTaskDialog = SPBundleTaskDialog.newInstance();
        }
        mSPBundleTaskDialog.setController(mStoryPickerController);
        mSPBundleTaskDialog.setStory(charStory);
        try {
            if(mActivity != null && isResumed()) {
                // The record popup is hidden after the task dialog is shown, so the two never stay
                // open together.
                showDialog(mActivity.getSupportFragmentManager(), mSPBundleTaskDialog, SPTASK_DIALOG_TAG);
                hideStoryPopup();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hide the record popup if it is visible
     */
    private void hideStoryPopup() {
        // Dismissing while allowing state loss avoids an IllegalStateException when this runs
        // close to state saving.
        if(mSPRecordDialogFragment != null && mSPRecordDialogFragment.isVisible())
            mSPRecordDialogFragment.dismissAllowingStateLoss();
    }

    @Override
    public void goToAdScreen(CharStory charStory) {
        // The ads are set up and their state for this story reset before the ad screen opens. The
        // result returns to onActivityResult under REQUEST_AD_STORY.
        AdUtils.getInstance().init(mActivity);
        AdUtils.getInstance().resetAds(charStory.getId());
        Intent intent = GalsalioContext.getInstance().getNavController().getExternalAdActivity(mActivity);
        MaterialAnimations.launchActivityForResultWithTransition(mActivity, intent, REQUEST_AD_STORY);
    }
    /**
     * Called after the story ad was watched: selects the story and downloads its bundle if not owned yet
     */
    private void onStoryAdTaskFinished(CharStory charStory) {
        // Makes the next record popup open in its unlocked state.
        mShowUnlocked = true;
        if (mStoryPickerController != null) {
            mStoryPickerController.onStoryItemSelected(charStory.getId());
        } else {
            // Without a controller, the id kept by AdUtils is stored for onResume to select.
            mUnlockedStoryId = AdUtils.getInstance().storyId;
        }

        ContentJSONModel model = GalsalioContext.getInstance().getContentModel();
        mBundle = model.getBundle(charStory.getBundleId());
        mCharStory = charStory;

        // An owned bundle is logged as unlocked right away. Otherwise the bundle is downloaded,
        // and onBundleDownloadFinished logs the unlock.
        if (!mBundle.isOwned()) {
            startDownloading();
        } else {
            onStoryUnlocked();
        }
    }

    private void startDownloading() {
        DefaultLogger.d(TAG, "startDownloading");
        // The downloader is created once, with this fragment as its listener, and reused for later
        // unlocks.
        if (mBundleDownloader == null) {
            mBundleDownloader = new BundleDownloader(this);
        }
        mBundleDownloader.downloadPurchasedBundle(mBundle);
    }

    @Override
    public void onBundleDownloadStarted(int total) {
        DefaultLogger.d(TAG, "onBundleDownloadStarted");
    }

    @Override
    public void onBundleDownloadProgress(int current, int total) {
        // Progress is only logged; no UI is updated here.
        DefaultLogger.d(TAG, "onBundleDownloadProgress - " + current + "/" + total);
    }

    @Override
    public void onBundleDownloadFinished() {
        DefaultLogger.d(TAG, "onBundleDownloadFinished");
        // Only a finished download leads to the unlock event. A cancelled download logs its state
        // and sends no event.
        onStoryUnlocked();
    }

    @Override
    public void onBundleDownloadCanceled() {
        DefaultLogger.d(TAG, "onBundleDownloadCanceled");
    }

    @Override
    public void onBundleDownloadError() {
    }

    private void onStoryUnlocked() {
        // Both fields are set by onStoryAdTaskFinished. The check keeps the event from being sent
        // before an ad unlock has happened.
        if ((mCharStory != null) && (mBundle != null)) {
            GalsalioContext.getInstance().getTracker().trackLocalytics(
                    LocalyticsEvent.UNLOCK_COMPLETED(mBundle, mCharStory, "adcolony", "0.001"));
        }
    }
}
