/*
 * Wires the bundle bar and story carousel fragments to the shared job held by GalsalioContext. The
 * constructor registers itself as callbacks on both fragments, and init must then be given the
 * content model before any bundles appear. init orders the bundles by the saved order, restores or
 * picks an initial bundle, and hands everything to the story fragment. Selecting an unowned bundle
 * opens its bundle screen, while an owned bundle updates the stories and the job. Focusing a story
 * keeps the job and the bar in sync, and selecting a story fills in job defaults and moves on to
 * the creator screen.
 */
package com.galsalio.sdk.ui.carousel.adapters;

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
import com.galsalio.sdk.ui.carousel.BundleSelectorFragment;
import com.galsalio.sdk.ui.carousel.StorySelectorFragment;

import java.util.List;

/**
 * Connects the bundle and story selector fragments with the current job
 */
public class CharacterController implements BundleSelectorFragment.Callbacks, StorySelectorFragment.Callbacks {

    private static final String TAG = "Galsalio.CharacterComponent";

    public interface CharacterControllerListener {
        /** Go to bundle screen
         * @param bundleId The ID of selected bundle
         * @param clickSource Where it is clicked. 1 = bundle bar
         * */
        void goToBundleScreen(int bundleId, int clickSource);
        void goToCreatorScreen();
    }


    private Context context;
    private CharacterControllerListener listener;
    private BundleSelectorFragment mBundlesFragment;
    private StorySelectorFragment mStoriesFragment;
    private ContentJSONModel model;

    public CharacterController(
            Context context,
            CharacterControllerListener listener,
            BundleSelectorFragment bundleFragment,
            StorySelectorFragment storyFragment) {
        this.listener = listener;
        this.context = context;
        mBundlesFragment = bundleFragment;
        mStoriesFragment = storyFragment;
        mBundlesFragment.setCallbacks(this);
        mStoriesFragment.setCallbacks(this);
    }

    private GalsalioContext getApp() {
        return GalsalioContext.getInstance();
    }

    private AppStatePersistence getAppStatePersistence() {
        // A new wrapper is built on each call over the configured shared preferences.
        return new AppStatePersistence(getApp().getConfiguration().getSharedPrefs(context));
    }

    public void saveState() {
        JobCreator job = getApp().getJob();
        Log.v(TAG, "saveState - bundleId=" + job.getBundleId() + "  storyId=" + job.getStoryId());
        // Writes the job synchronously, so the caller waits until the save has finished.
        VideoDatabaseHelper.saveJobDataSync(context, job);
    }

    public void init(ContentJSONModel model) {
        this.model = model;
        initBundles();
    }

    private void initBundles() {
        if (mBundlesFragment != null) {
            // Reorders the model's bundles using the order that the bundle bar stores after a
            // drag.
            List<CharBundle> orderedBundles = CharCategory.orderBundles(model.bundles, getAppStatePersistence().getBundleOrder());
            JobCreator job = getApp().getJob();
            // True when the job has no bundle yet, that is, on the first visit.
            boolean firstTime = !job.hasBundle(); //returns true if this features is first invoked

            // With an existing bundle, the fragment is asked to select it; otherwise the fragment
            // picks one. Either way it returns the id that is shown first.
            int initialBundleId = job.hasBundle() ?
                    mBundlesFragment.setBundles(orderedBundles, job.getBundleId()) :
                    mBundlesFragment.setBundles(orderedBundles);

            boolean initialBundleFound = false;
            // Looks up the returned id among the ordered bundles; only an owned match is written
            // to the job.
            for (CharBundle bundle: orderedBundles) {
                if (bundle.bundleId == initialBundleId) {
                    Log.d(TAG, "setInitialBundle - initial bundle" + initialBundleId + "  selected bundle: " + job.getBundleId() + "  focused story: " + job.getStoryId());
                    if (bundle.isOwned()) {
                        saveSelectedBundle(bundle);
                    }
                    initialBundleFound = true;
                    break;
                }
            }

            // The focused story is overridden only on a first visit where the initial bundle
            // exists; a job that already has a bundle keeps its story.
            boolean overrideStory = firstTime && initialBundleFound;

            // force override focused story if bundle is preselected
            mStoriesFragment.setBundles(orderedBundles, job.getBundle(), job.getStory(), overrideStory);

        }
    }

    //--------------------------------------------------------------------------------------------//
    // BUNDLE LISTENERS
    //--------------------------------------------------------------------------------------------//

    @Override
    public void onBundleSelected(CharBundle bundle, boolean byUser) {
        // The tracking event is sent for every selection, whether or not the bundle is owned or
        // the user made the choice.
        GalsalioContext.tracker()
                .sendEvent(new EventInfo(TrackingInfo.UserActions.tab_package, bundle.productId));
        if (!bundle.isOwned()) {
            // Only a user's choice of an unowned bundle opens its bundle screen; a programmatic
            // one is logged and ignored.
            if (byUser) {
                listener.goToBundleScreen(bundle.bundleId, 1);
            } else {
                Log.e(TAG, "Invalid bundle selection - not purchased");
            }
        } else {
            // An owned bundle updates the stories shown and is stored on the job.
            mStoriesFragment.setSelectedBundle(bundle);
            saveSelectedBundle(bundle);
        }
    }

    /** Set the bundle on the job and mark it as seen if needed */
    private void saveSelectedBundle(CharBundle bundle) {
        JobCreator job = getApp().getJob();
        job.setBundle(bundle);

        // The bundle's store data must be non-null here; the seen mark is written only once per
        // bundle.
        if (!bundle.getStoreData().isSeen()) {
            // Mark the bundle as seen
            ContentUpdateManager helper = new ContentUpdateManager(context);
            helper.markBundleAsSeen(bundle);
            // The helper is used for this single update and released right away.
            helper.dispose(); // cleanup
        }
    }

    //--------------------------------------------------------------------------------------------//
    // STORY LISTENERS
    //--------------------------------------------------------------------------------------------//

    @Override
    public void onStorySelected(CharBundle bundle, CharStory story) {
        Log.d(TAG, "onStorySelected");
        selectStory(bundle, story);
    }

    @Override
    public void onStoryFocus(CharBundle bundle, CharStory story) {
        Log.d(TAG, "onStoryFocus - " + story);
        // The story is stored on the job even when no bundle comes with it.
        getApp().getJob().setStory(story);
        if (bundle != null) {
            // Keeps the bundle bar highlighting the bundle of the story now in focus.
            mBundlesFragment.setSelectedBundle(bundle.getId());
            saveSelectedBundle(bundle);
        }
    }

    /** Select current story as if it was clicked */
    public void selectCurrentStory() {
        // The story fragment's current bundle and story must be non-null, because selectStory
        // reads fields of both.
        selectStory(mStoriesFragment.getCurrentBundle(), mStoriesFragment.getCurrentStory());
    }

    private void selectStory(final CharBundle bundle, CharStory story) {
        Log.d(TAG, "selectStory");

        GalsalioContext.tracker()
                .sendEvent(new EventInfo(TrackingInfo.UserActions.carousel_select,
                                bundle.productId + ", " + story.storyId));

        JobCreator job = getApp().getJob();
        job.setStory(story);
        job.setBundle(bundle);

        // Set first image as default background, when user hasn't selected any
        if (!job.hasUserBackground()) {
            // The first stage becomes the background only when the user has not picked one; a null
            // or empty stage list leaves the background as it is.
            List<BGStage> stages = story.getStages();
            if (stages != null && !stages.isEmpty()) {
                job.setBackground(stages.get(0));
            }
        }

        // set default fx if not yet
        if (job.getFxType() == EffectType.NONE) {
            // The default effect is applied only when no effect is set, so an effect chosen
            // earlier is kept.
            job.setAudioFX(EffectType.PITCH_SHIFT, 0f);
        }

        // Runs after the job is fully filled in, so the creator screen sees the story, bundle,
        // background and effect.
        listener.goToCreatorScreen();
    }

}
