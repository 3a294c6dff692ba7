/*
 * Runs the story picker screen. It owns a general stories grid, a "my stories" grid and a filters
 * fragment, and shows one grid at a time in the fragment_stories container under a single tag. The
 * order of calls matters: construct it, call initChildFragments so that both grids exist, then
 * call populateList. populateList builds the visible story list and the complete story list from
 * the content model. When a filter is picked, the grid is swapped by the filter's subType and the
 * filter is applied. When a story is tapped, the request goes to the task, bundle or record screen
 * through the ICharacterListener. A story chosen for recording has its details written into the
 * shared JobCreator first.
 */
package com.galsalio.sdk.ui.storypicker;

import android.support.v4.app.Fragment;
import android.view.View;

import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.TasksDatabaseHelper;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.BGStage;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.models.ContentJSONModel;
import com.galsalio.sdk.models.RelatedStory;
import com.galsalio.sdk.models.job.EffectType;
import com.galsalio.sdk.models.job.JobCreator;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.ui.base.BaseEntryPointActivity;
import com.galsalio.sdk.ui.shop.BundleDetailActivity;
import com.galsalio.sdk.ui.storypicker.adapters.FilterItem;
import com.galsalio.sdk.ui.storypicker.adapters.FilterListAdapter;
import com.galsalio.sdk.ui.storypicker.fragments.StoryPickerFragment;
import com.galsalio.sdk.ui.storypicker.interfaces.ICharacterListener;

import java.util.ArrayList;
import java.util.List;

public class StoryPickerController implements FilterListAdapter.FilterListener, StoryPickerFragment.StoryActionListener {

    private static final String TAG = DefaultLogger.makeLogTag(StoryPickerController.class);

    /**
     * Both grid fragments use this tag, because only one of them occupies the container at a time.
     * A fragment found under this tag shows which grid was on screen.
     */
    public static final String STORIES_TAG = "stories";
    public static final String FILTERS_TAG = "filters";

    private boolean mIsMineFragment;
    /**
     * Records the last filter passed to onFilterItemSelected.
     */
    private FilterItem mLastFilterItem;
    public StoryPickerFiltersFragment mStoryPickerFiltersFragment;

    private BaseEntryPointActivity mActivity;

    private ICharacterListener mListener;
    private ContentJSONModel mModel;
    private View mFragmentView;

    private StoriesGridFragment mStoriesGridFragment;
    private MyStoriesGridFragment mMyStoriesGridFragment;

    public StoryPickerController(BaseEntryPointActivity _activity, ICharacterListener _listener) {
        mActivity = _activity;
        mListener = _listener;
        // The model is read once, at construction. If it is null here, populateList throws on
        // every call.
        mModel = getApp().getContentModel();
    }

    public void initChildFragments(View view, FilterItem lastFilterItem) {
        // After the activity is re-created, the fragment manager may still hold a grid. Its
        // runtime type decides which of the two fields it fills.
        Fragment fragment = mActivity.getSupportFragmentManager().findFragmentByTag(STORIES_TAG);
        if (fragment != null) {
            if (fragment instanceof StoriesGridFragment) {
                mStoriesGridFragment = ((StoriesGridFragment) fragment);
            }
            else if (fragment instanceof MyStoriesGridFragment) {
                mMyStoriesGridFragment = ((MyStoriesGridFragment) fragment);
            }
        }
        // Any grid not found in the manager is created with a null filter. Listeners are set again
        // on both grids every time, because the listener field is not kept across re-creation.
        if (mStoriesGridFragment == null) {
            mStoriesGridFragment = StoriesGridFragment.newInstance(null);
        }
        mStoriesGridFragment.setListener(this);
        if (mMyStoriesGridFragment == null) {
            mMyStoriesGridFragment = MyStoriesGridFragment.newInstance(null);
        }
        mMyStoriesGridFragment.setListener(this);
        mFragmentView = view;
        // A filter with subType 4 puts the MyStoriesGridFragment in the container. A null filter
        // or any other subType puts the StoriesGridFragment there.
        if (lastFilterItem != null && lastFilterItem.subType == 4) {
            if (view.findViewById(R.id.fragment_stories) != null) {
                if (!mMyStoriesGridFragment.isAdded()) {
                    // commitAllowingStateLoss lets the transaction run even after the activity
                    // state has been saved. The change may then be missing after a restore.
                    mActivity.getSupportFragmentManager().beginTransaction()
                            .add(R.id.fragment_stories, mMyStoriesGridFragment, STORIES_TAG).commitAllowingStateLoss();
                }
                else {
                    // Detaching and attaching a fragment that is already added tears down its view
                    // and builds it again. onCreateView then runs again and picks up the current
                    // listener and stories.
                    mActivity.getSupportFragmentManager().beginTransaction().detach(mMyStoriesGridFragment)
                            .attach(mMyStoriesGridFragment).commitAllowingStateLoss();
                }
            }
        }
        else {
            if (view.findViewById(R.id.fragment_stories) != null) {
                if (!mStoriesGridFragment.isAdded()) {
                    mActivity.getSupportFragmentManager().beginTransaction()
                            .add(R.id.fragment_stories, mStoriesGridFragment, STORIES_TAG).commitAllowingStateLoss();
                }
                else {
                    mActivity.getSupportFragmentManager().beginTransaction().detach(mStoriesGridFragment)
                            .attach(mStoriesGridFragment).commitAllowingStateLoss();
                }
            }
        }

        // The cast assumes that the FILTERS_TAG fragment is always a StoryPickerFiltersFragment.
        if (mStoryPickerFiltersFragment == null) {
            fragment = mActivity.getSupportFragmentManager().findFragmentByTag(FILTERS_TAG);
            if (fragment != null) {
                mStoryPickerFiltersFragment = (StoryPickerFiltersFragment) fragment;
            }
        }
        if (mStoryPickerFiltersFragment == null) {
            // A new filters fragment starts from the filter passed in, which may be null.
            mStoryPickerFiltersFragment = StoryPickerFiltersFragment.newInstance(lastFilterItem);
        }
        mStoryPickerFiltersFragment.setListener(this);
        if (!mStoryPickerFiltersFragment.isAdded()) {
            mActivity.getSupportFragmentManager().beginTransaction()
                    .add(R.id.story_picker_filters_fragment, mStoryPickerFiltersFragment, FILTERS_TAG)
                    .commitAllowingStateLoss();
        }
        else {
            mActivity.getSupportFragmentManager().beginTransaction().detach(mStoryPickerFiltersFragment)
                    .attach(mStoryPickerFiltersFragment).commitAllowingStateLoss();
        }
    }

    /**
     * Both grids must already exist from initChildFragments, or the calls to addStories at the end
     * fail. The lists keep the order of the model's storyIds.
     */
    public void populateList() throws IllegalAccessException {
        if (mModel != null) {
            ArrayList<CharStory> shownStories = new ArrayList<>();
            ArrayList<CharStory> allStories = new ArrayList<>();
            int userAge = GalsalioContext.config().getUserAge(mActivity);
            Long start = System.currentTimeMillis();
            for (RelatedStory rs : mModel.storyIds) {
                CharStory story = mModel.getStory(rs.storyId);
                if (story != null) {
                    CharBundle parent = mModel.getBundle(story.getBundleId());
                    // A story whose bundle cannot be found is left out of both lists.
                    if (parent == null) {
                        continue;
                    }
                    boolean isDeprecated = story.isDeprecated(mModel);
                    boolean isAllStars = parent.isFixedPosition();
                    // always filter if is deprecated or all stars - always hidden not depending on parent
                    if (isDeprecated || isAllStars) {
                        continue;
                    }
                    // filter for my stories
                    if (!parent.isAvailableForAge(userAge)) {
                        continue;
                    }
                    // allStories, for the my-stories grid, includes hidden stories. shownStories
                    // does not. For example, a story suitable for the user's age with hide set to
                    // true goes into allStories only.
                    allStories.add(story);

                    // filter for home page - show only non hidden stories
                    if (story.hide != null && story.hide) {
                        continue;
                    }

                    shownStories.add(story);
                }
            }
            DefaultLogger.d(TAG,
                    "Populate list loading time in ms: " + String.valueOf(System.currentTimeMillis() - start));
            // The grids take these lists into their adapters only when they next create their
            // view.
            mStoriesGridFragment.addStories(shownStories);
            mMyStoriesGridFragment.addStories(allStories);
        }
        else {
            throw new IllegalAccessException(
                    "Model equal null. it must be provided after initializing StoryPickerController using init();");
        }
    }

    @Override
    public void onFilterItemSelected(FilterItem filterItem) {
        // If the container holds the other grid, one transaction removes that grid and adds the
        // wanted one under the same tag. filterStories is then called on a fragment whose view may
        // not exist yet. In that case it only stores the filter, which onResume later applies.
        if (filterItem.subType == 4) {
            Fragment fragment = mActivity.getSupportFragmentManager().findFragmentByTag(STORIES_TAG);
            if (fragment instanceof StoriesGridFragment) {
                if (mFragmentView.findViewById(R.id.fragment_stories) != null) {
                    mActivity.getSupportFragmentManager().beginTransaction().remove(mStoriesGridFragment)
                            .add(R.id.fragment_stories, mMyStoriesGridFragment, STORIES_TAG).commitAllowingStateLoss();
                }
            }
            if (mMyStoriesGridFragment != null) {
                mLastFilterItem = filterItem;
                mMyStoriesGridFragment.filterStories(filterItem);
                // The current filter comes from the filters fragment, not from the filterItem
                // argument.
                mMyStoriesGridFragment.setCurrentFilterItem(mStoryPickerFiltersFragment.getCurrentFilter());
            }
        }
        else {
            Fragment fragment = mActivity.getSupportFragmentManager().findFragmentByTag(STORIES_TAG);
            if (fragment instanceof MyStoriesGridFragment) {
                if (mFragmentView.findViewById(R.id.fragment_stories) != null) {
                    mActivity.getSupportFragmentManager().beginTransaction().remove(mMyStoriesGridFragment)
                            .add(R.id.fragment_stories, mStoriesGridFragment, STORIES_TAG).commitAllowingStateLoss();
                }
            }
            if (mStoriesGridFragment != null) {
                mStoriesGridFragment.filterStories(filterItem);
                mLastFilterItem = filterItem;
                mStoriesGridFragment.setCurrentFilterItem(mStoryPickerFiltersFragment.getCurrentFilter());
            }
        }
    }

    /**
     * Valid only after initChildFragments has set the filters fragment.
     */
    public FilterItem getCurrentFilter() {
        return mStoryPickerFiltersFragment.getCurrentFilter();
    }

    @Override
    public void onStoryItemSelected(CharStory charStory, int position) {
        // The bundle is used without a null check. An available task that is not finished opens
        // the task screen, and a finished one goes on to selection. Otherwise, a bundle that is
        // unowned and either not free, or free but premium, opens the bundle screen. For example,
        // a free, premium, unowned bundle opens the bundle screen, while a free, non-premium one
        // is selected.
        ContentJSONModel shopModel = GalsalioContext.getInstance().getContentModel();
        CharBundle bundle = shopModel.getBundle(charStory.getBundleId());
        boolean isTaskAvailable = TasksDatabaseHelper.isTaskAvailable(bundle, charStory);
        if (isTaskAvailable) {
            boolean isFinished = TasksDatabaseHelper.isTaskFinished(mActivity, charStory);
            if (!isFinished) {
                mListener.goToTaskScreen(charStory);
            }
            else {
                GalsalioContext.tracker().trackAdjust(
                        AdjustEvent.STORY_SELECTED(mStoryPickerFiltersFragment.getCurrentFilter().idString,
                                bundle,
                                charStory));
                selectStory(bundle, charStory, position);
            }
        }
        else if (((!bundle.isFree() && !bundle.isOwned())) || (bundle.isFree() && bundle.isPremium() && !bundle.isOwned())) {
            mListener.goToBundleScreen(bundle.bundleId, charStory.storyId,
                    BundleDetailActivity.MODE_FROM_STORY_PICKER);
        }
        else {
            GalsalioContext.tracker().trackAdjust(
                    AdjustEvent.STORY_SELECTED(mStoryPickerFiltersFragment.getCurrentFilter().idString,
                            bundle,
                            charStory));
            selectStory(bundle, charStory, position);
        }
    }


    /**
     * A lookup by id passes -1 as the position. Unknown ids are ignored.
     */
    public void onStoryItemSelected(int storyId) {
        ContentJSONModel shopModel = GalsalioContext.getInstance().getContentModel();
        CharStory charStory = shopModel.getStory(storyId);
        if (charStory != null) {
            onStoryItemSelected(charStory, -1);
        }
    }

    private GalsalioContext getApp() {
        return GalsalioContext.getInstance();
    }

    /**
     * Writes the story, position, bundle and tracking name of the current filter into the shared
     * job before the record screen opens. When the user has chosen no background, the job uses the
     * story's first stage, if it has any stages.
     */
    private void selectStory(CharBundle bundle, CharStory story, int position) {
        DefaultLogger.d(TAG, "selectStory " + story.getId());
        JobCreator job = getApp().getJob();
        job.setStory(story, position);
        job.setBundle(bundle);
        job.setFilter(mStoryPickerFiltersFragment.getCurrentFilter().getNameForTracking());
        if (!job.hasUserBackground()) {
            List<BGStage> stages = story.getStages();
            if (stages != null && !stages.isEmpty()) {
                job.setBackground(stages.get(0));
            }
        }
        // A job with no effect is given PITCH_SHIFT with a value of 0f, so it always carries an
        // effect type.
        if (job.getFxType() == EffectType.NONE) {
            job.setAudioFX(EffectType.PITCH_SHIFT, 0f);
        }

        mListener.goToRecordScreen();
    }


    /**
     * Only the general grid is refreshed. This throws if initChildFragments has not run yet.
     */
    public void onBundleStatusChanged() {
        mStoriesGridFragment.refreshStories();
    }

    @Override
    public void onLoginRequired() {
        mListener.goToLoginScreen();
    }

    public void onWatchAdSelected(CharStory story) {
        mListener.goToAdScreen(story);
    }

    public void onBuyBtnSelected(CharStory charStory) {
        ContentJSONModel shopModel = GalsalioContext.getInstance().getContentModel();
        CharBundle bundle = shopModel.getBundle(charStory.getBundleId());
        // A story whose bundle is not in the model is ignored here, whereas onStoryItemSelected
        // uses the bundle without checking it.
        if (bundle != null) {
            mListener.goToBundleScreen(bundle.bundleId, charStory.storyId,
                    BundleDetailActivity.MODE_FROM_STORY_PICKER);
        }
    }

}
