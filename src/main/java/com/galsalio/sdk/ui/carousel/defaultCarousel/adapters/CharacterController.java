/*
 * Connects the bundle selector and story selector fragments to the app-wide job. The constructor
 * registers this controller as the callbacks of both fragments. init filters the model's bundles
 * by user age, orders them by the saved order and gives them to both fragments. Selection and
 * focus events then write the chosen bundle and story into the job and mark unseen bundles as
 * seen. selectStory also fills in a default background and audio effect before it asks the
 * listener to open the record screen.
 */
package com.galsalio.sdk.ui.carousel.defaultCarousel.adapters;

import android.content.Context;

import com.galsalio.sdk.content.AppStatePersistence;
import com.galsalio.sdk.content.ContentUpdateManager;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.VideoDatabaseHelper;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.models.BGStage;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.CharCategory;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.models.ContentJSONModel;
import com.galsalio.sdk.models.job.EffectType;
import com.galsalio.sdk.models.job.JobCreator;
import com.galsalio.sdk.tracker.EventInfo;
import com.galsalio.sdk.tracker.TrackingInfo;
import com.galsalio.sdk.ui.carousel.defaultCarousel.BundleSelectorFragment;
import com.galsalio.sdk.ui.carousel.defaultCarousel.StorySelectorFragment;

import java.util.ArrayList;
import java.util.List;

public class CharacterController implements BundleSelectorFragment.Callbacks, StorySelectorFragment.Callbacks {

    private final static String TAG = "Galsalio.CharacterComponent";

    public interface CharacterControllerListener {
        void goToBundleScreen(int bundleToSet, int scrollToPosition);

        void goToRecordScreen();
    }

    /**
     * Context
     */
    private Context context;
    /**
     * Managed data model information
     */
    private ContentJSONModel model;
    /**
     * Handles the bundle list rendering
     */
    private BundleSelectorFragment mBundlesFragment;
    /**
     * Handles the story list rendering
     */
    private StorySelectorFragment mStoriesFragment;
    /**
     * Listener to notify of screen transitions
     */
    private CharacterControllerListener listener;

    /**
     * Both fragments are dereferenced here, so neither may be null.
     */
    public CharacterController(Context context, CharacterControllerListener listener,
                               BundleSelectorFragment mBundlesFragment,
                               StorySelectorFragment mStoriesFragment) {

        this.listener = listener;
        this.context = context;
        this.mBundlesFragment = mBundlesFragment;
        this.mStoriesFragment = mStoriesFragment;

        mBundlesFragment.setCallbacks(this);
        mStoriesFragment.setCallbacks(this);
    }

    private GalsalioContext getApp() {
        return GalsalioContext.getInstance();
    }

    private AppStatePersistence getAppStatePersistence() {
        // A fresh persistence wrapper over the configured shared preferences is built on each
        // call.
        return new AppStatePersistence(getApp().getConfiguration().getSharedPrefs(context));
    }

    /**
     * Save state of the controller here
     */
    public void saveState() {

        JobCreator job = getApp().getJob();
        Log.v(TAG, "saveState - bundleId=" + job.getBundleId() + "  storyId=" + job.getStoryId());

        VideoDatabaseHelper.saveJobDataSync(context, job);
    }

    /**
     * The model is stored, and every call rebuilds the bundle lists for both fragments.
     */
    public void init(ContentJSONModel model) {
        this.model = model;
        initBundles();
    }

    /**
     * Refresh the bundles and stories
     */
    private void initBundles() {
        if (mBundlesFragment != null) {
            GalsalioContext.config().getUserAge(context);

            List<CharBundle> bundles = new ArrayList<>();
            // Only bundles that pass shouldShowInBundleBar for the user's age are kept. They are
            // then arranged by the order the bundle bar saves after a drag.
            for (CharBundle bundle : model.bundles) {
                if (bundle.shouldShowInBundleBar(GalsalioContext.config().getUserAge(context))) {
                    bundles.add(bundle);
                }
            }

            bundles = CharCategory.orderBundles(
                    bundles,
                    getAppStatePersistence().getBundleOrder()
            );

            JobCreator job = getApp().getJob();
            // This is captured before saveSelectedBundle can give the job a bundle, so it reflects
            // the job as it was on entry.
            boolean shouldSelectFirstStoryForInitialBundle = !job.hasBundle();

            /** focus on bundle + story if we know it, otherwise set initial bundle */
            int initialBundle = job.hasBundle() ? mBundlesFragment.setBundles(bundles, job.getBundleId()) : mBundlesFragment.setBundles(bundles);

            /* find the initial bundle and save it as selected if owned */
            boolean refreshStories = false;
            // Finds the bundle whose id matches the initial bundle. If none matches,
            // refreshStories stays false and no story is auto-selected. Only an owned bundle is
            // saved to the job.
            for (CharBundle bundle : bundles) {
                if (bundle.bundleId == initialBundle) {
                    Log.d(TAG, "setInitialBundle - initial bundle" + initialBundle + "  selected bundle: " + job.getBundleId() + "  focused story: " + job.getStoryId());

                    if (bundle.isOwned()) {
                        saveSelectedBundle(bundle);
                    }

                    refreshStories = true;
                    break;
                }
            }

            /** only select first story on the first load */
            boolean selectStory = shouldSelectFirstStoryForInitialBundle && refreshStories;
            // The story fragment receives the same filtered list, along with the job's current
            // bundle and story.
            mStoriesFragment.setBundles(bundles, job.getBundle(), job.getStory(), selectStory);
        }
    }

    //
    // BundleSelectorFragment callbacks
    //

    @Override
    public void onBundleSelected(CharBundle bundle, boolean fromPackageTab) {
        // The tracking event is sent before the ownership check, so unowned selections are tracked
        // too.
        GalsalioContext.tracker().sendEvent(new EventInfo(TrackingInfo.UserActions.tab_package, bundle.productId));

        /** bundle not purchased */
        if (!bundle.isOwned()) {
            /** user clicked the bundle, open the package info */
            if (fromPackageTab) {
                // An unowned bundle chosen from the package tab opens the bundle screen. From
                // anywhere else it is only logged.
                listener.goToBundleScreen(bundle.bundleId, 1);
            } else {
                Log.e(TAG, "Invalid bundle selection - not purchased");
            }
        } else {
            /** set selected bundle */
            mStoriesFragment.setSelectedBundle(bundle);
            saveSelectedBundle(bundle);
        }
    }

    @Override
    public void onBundlesReordered(List<CharBundle> bundles) {
        // The bundle bar's new order is forwarded so the story list follows it.
        mStoriesFragment.reorderBundles(bundles);
    }

    //
    // Story fragment callbacks
    //

    private void saveSelectedBundle(CharBundle bundle) {
        JobCreator job = getApp().getJob();
        // The job's bundle is always updated. The seen flag is written only the first time,
        // through a ContentUpdateManager that is created and disposed for this call.
        job.setBundle(bundle);

        /** mark bundle as seen */
        if (!bundle.getStoreData().isSeen()) {
            ContentUpdateManager helper = new ContentUpdateManager(context);
            helper.markBundleAsSeen(bundle);
            helper.dispose();
        }
    }

    @Override
    public void onStorySelected(CharBundle bundle, CharStory story) {
        Log.d(TAG, "onStorySelected");
        selectStory(bundle, story);
    }

    @Override
    public void onStoryFocus(CharBundle bundle, CharStory story) {
        /** if a story is in focus make it the active story and bundle on the job */
        Log.d(TAG, "onStoryFocus - " + story);
        // The story is set even when the bundle is null. The bar selection and the saved bundle
        // change only when a bundle is given.
        getApp().getJob().setStory(story);

        if (bundle != null) {
            /** update bundle icon to match */
            mBundlesFragment.setSelectedBundle(bundle.getId());
            saveSelectedBundle(bundle);
        }
    }

    /**
     * Select the current story
     */
    public void selectCurrentStory() {
        // Uses whatever bundle and story the story fragment currently holds.
        selectStory(
                mStoriesFragment.getCurrentBundle(),
                mStoriesFragment.getCurrentStory()
        );
    }

    private void selectStory(CharBundle bundle, CharStory story) {
        Log.d(TAG, "selectStory");


        // Both the bundle and the story are dereferenced here, so neither may be null.
        GalsalioContext.tracker().sendEvent(new EventInfo(TrackingInfo.UserActions.carousel_select, bundle.productId + ", " + story.storyId));

        JobCreator job = getApp().getJob();
        job.setStory(story);
        job.setBundle(bundle);

        // A background chosen by the user is kept. Otherwise the story's first stage is used, and
        // nothing is set if the story has no stages.
        if (!job.hasUserBackground()) {

            List<BGStage> stages = story.getStages();
            //set default background for the story
            if (stages != null && !stages.isEmpty()) {
                job.setBackground(stages.get(0));
            }
        }

        // A job with no effect gets PITCH_SHIFT with value 0 before recording.
        if (job.getFxType() == EffectType.NONE) {
            job.setAudioFX(EffectType.PITCH_SHIFT, 0);
        }

        // Navigation comes last, after the job's story, bundle, background and effect are set.
        listener.goToRecordScreen();
    }
}
