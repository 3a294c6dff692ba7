/*
 * Shows the current job's story in a carousel view, with its title, a premium or lock badge, an
 * unlock countdown and, on phones, a sprite animation. setJob stores the job and, once the view
 * exists, passes the carousel a one-story list, starts the bitmap cache and calls updateStory.
 * onStart calls updateStory too, so a job set before the view existed is applied later.
 * updateStory refreshes the title and badge, then starts or restarts the animation. Sprites,
 * cached bitmaps and timer ticks all arrive through listener callbacks that redraw or update the
 * views.
 */
package com.galsalio.sdk.ui.creator.defaultCreator;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.controller.AudioController;
import com.galsalio.sdk.controller.CreatorNavController;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.TasksDatabaseHelper;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.models.StoryCharAnimation;
import com.galsalio.sdk.models.job.IJobCreator;
import com.galsalio.sdk.sprites.AnimationDownloadReceiver;
import com.galsalio.sdk.sprites.SpriteBitmapLoader;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.ui.ads.UnlockTimer;
import com.galsalio.sdk.ui.base.BaseFragment;
import com.galsalio.sdk.ui.creator.defaultCreator.adapters.ICreatorControllers;
import com.galsalio.sdk.ui.pager.cache.BitmapPagerCache;
import com.galsalio.sdk.ui.pager.cache.CachedImage;
import com.galsalio.sdk.ui.shop.BundleDetailActivity;
import com.galsalio.sdk.ui.storypicker.views.StoryCarouselView;
import com.galsalio.sdk.utils.MaterialAnimations;

import java.util.ArrayList;
import java.util.List;

public class CreatorStoryFragment extends BaseFragment implements
        AudioController.AudioEventListener, SpriteBitmapLoader.SpriteLoadListener, UnlockTimer.TickListener,
        BitmapPagerCache.OnLoadListener {

    private static final String TAG = DefaultLogger.makeLogTag(CreatorStoryFragment.class);

    /**
     * Comes from setControllers; goToShop does not use it.
     */
    private CreatorNavController mNavController;
    private StoryCarouselView mStoryView;
    private TextView mStoryTitleView;
    private TextView mLockTimerView;
    private AudioController mAudioController;
    private UnlockTimer mUnlockTimer;
    private IJobCreator mJob;
    private ImageView mStoryPremiumBadge;
    /**
     * Supplies the carousel's bitmaps; onImageLoaded and onAllImagesLoaded redraw the view as its
     * images finish loading.
     */
    private BitmapPagerCache mBitmapCache;
    private AnimationDownloadReceiver mSpriteServiceReceiver;
    private SpriteBitmapLoader mSpriteLoader;
    /**
     * The story whose animation was last set up. Reference comparison against this decides whether
     * to restart or reload, and whether late sprites are still wanted.
     */
    private CharStory mCurrentAnimationStory;
    private boolean mAnimationEnabled;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Character animation is disabled on tablets
        mAnimationEnabled = !getResources().getBoolean(R.bool.isTablet);

        // Both helpers call getActivity(), so they run here, where the fragment is already
        // attached.
        initAnimationLoader();
        initBitmapCache();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        // Applies any job set before the view existed; if the job's story was already loaded, this
        // only restarts its animation.
        updateStory();
        super.onStart();
    }

    @Override
    public void onStop() {
        stopStoryAnimation();
        super.onStop();
    }

    private void startStoryAnimation(CharStory story) {
        if (story == null) return;

        // Compared by reference. For example, setJob with story A loads A's sprites, then onStart
        // passes A again and only restarts playback.
        if (story == mCurrentAnimationStory) {
            // Story hasn't changed, just restart animation
            if (story.hasAnimation())
                mStoryView.startStoryAnimation();
        } else {
            // Story has changed, reload animation
            unloadAnimation();

            if (story.hasAnimation() && mAnimationEnabled) {
                loadAnimation(story.getAnimation());
                mStoryView.startStoryAnimation();
            }
            // Recorded even when nothing was loaded, so a later call with the same story takes the
            // restart branch.
            mCurrentAnimationStory = story;
        }
    }

    protected void stopStoryAnimation() {
        DefaultLogger.d(TAG, "stopStoryAnimation");
        mStoryView.stopStoryAnimation();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_creator_story, container, false);
        return rootView;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        mStoryView = (StoryCarouselView) view.findViewById(R.id.story_view);
        mStoryView.setAnimationEnabled(mAnimationEnabled);
        // Starts the carousel at its first entry, the only story setJob supplies.
        mStoryView.setPosition(0, 0);

        mStoryTitleView = (TextView) view.findViewById(R.id.story_title);
        view.findViewById(R.id.story_details).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToShop();
            }
        });

        mStoryPremiumBadge = (ImageView) view.findViewById(R.id.story_premium_badge);
        mLockTimerView = (TextView) view.findViewById(R.id.lock_timer);
        // A timer from an earlier view is cancelled first, so it cannot keep ticking into text
        // views that are no longer shown.
        if (mUnlockTimer != null)
            mUnlockTimer.cancel();
        mUnlockTimer = new UnlockTimer();
        super.onViewCreated(view, savedInstanceState);
    }

    private void initAnimationLoader() {
        mSpriteServiceReceiver = new AnimationDownloadReceiver(getActivity());
        mSpriteLoader = new SpriteBitmapLoader(getActivity(), mSpriteServiceReceiver, this);
    }

    /**
     * Sprites load asynchronously and arrive in onSpritesLoaded.
     */
    private void loadAnimation(StoryCharAnimation animation) {
        DefaultLogger.d(TAG, "loadAnimation : " + animation.getSpriteUrl());
        if (mAnimationEnabled) {
            mSpriteLoader.loadSprites(animation);
        }
    }

    /**
     * Callback from SpriteBitmapLoader. The reference check drops sprites from a load that a story
     * change has since replaced.
     */
    @Override
    public void onSpritesLoaded(StoryCharAnimation animation, List<Bitmap> sprites) {
        DefaultLogger.d(TAG, "qaq onSpritesLoaded -- " + (animation == mCurrentAnimationStory.getAnimation()));
        // Check if sprites are for the current loaded animation
        if (animation == mCurrentAnimationStory.getAnimation())
            mStoryView.setAnimationSprites(animation, sprites);
    }

    private void unloadAnimation() {
        DefaultLogger.d(TAG, "unloadAnimation");
        // Cancels the pending load first, so its sprites are not delivered after the views are
        // cleared.
        mSpriteLoader.cancelLoad();
        mStoryView.clearAnimationSprites();
    }

    /**
     * Returns null until setJob has accepted a job.
     */
    public CharStory getCurrentStory() {
        return (mJob == null) ? null : mJob.getStory();
    }

    /**
     * Registers this fragment as an audio listener; onDestroy removes it.
     */
    public void setControllers(ICreatorControllers activity) {
        mNavController = activity.getCreatorNav();
        mAudioController = activity.getAudioController();
        mAudioController.addListener(this);
    }

    /**
     * An existing cache is released and loses its listener before it is replaced, so it can no
     * longer call into this fragment.
     */
    private void initBitmapCache() {
        if (mBitmapCache != null) {
            mBitmapCache.release();
            mBitmapCache.setListener(null);
        }
        mBitmapCache = new BitmapPagerCache(getActivity());
        mBitmapCache.setListener(this);
    }

    private void goToShop() {
        // The tracking event is sent only when the job has both a bundle and a story.
        if (mJob.getBundle() != null && mJob.getStory() != null) {
            GalsalioContext.tracker().trackAdjust(AdjustEvent.STORY_POPUP_DETAILS(mJob.getBundle(), mJob.getStory()));
        }
        // The shop detail screen opens for the bundle of the story whose animation was last set
        // up, with that story's id added as an extra.
        Intent intent = GalsalioContext.getInstance().getNavController().getShopDetailIntent(getActivity(), mCurrentAnimationStory.getBundleId(),
                BundleDetailActivity.MODE_FROM_STORY_PICKER);
        intent.putExtra("current_story_id", mCurrentAnimationStory.getId());
        MaterialAnimations.launchActivityForResultWithTransition(getActivity(), intent, 321);
    }

    public void setJob(IJobCreator job) {
        // A null job, or a job with no story, is ignored and any previous job is kept.
        if (job == null || job.getStory() == null)
            return;

        mJob = job;
        // Before onViewCreated, the job is only stored here; onStart applies it later.
        if (mStoryView != null) {
            List<CharStory> stories = new ArrayList<CharStory>(4);
            if (job.getStory() != null)
                stories.add(job.getStory());
            // Update story view and invalidate
            mStoryView.setStories(mBitmapCache, stories, true);

            // Start loading current story cache
            if (mBitmapCache != null)
                mBitmapCache.updateCache(0);
            // updateCache(0) is called just before this; it starts loading the image at index 0,
            // the only entry in the list.
            updateStory();
        }
    }

    private void updateStory() {
        if (mJob != null && mJob.getStory() != null) {
            updateStoryTitle();
            startStoryAnimation(getCurrentStory());
        }
    }

    /**
     * Assumes the job has a bundle. An available, unfinished task shows the lock badge. An
     * available, finished task hides the badge and starts the countdown. Otherwise the timer is
     * cancelled and hidden, and the premium flag shows only for bundles that are neither free nor
     * owned.
     */
    private void updateStoryTitle() {
        CharBundle bundle = mJob.getBundle();
        mStoryTitleView.setText(bundle.headline);
        CharStory charStory = mJob.getStory();

        if (TasksDatabaseHelper.isTaskAvailable(bundle, charStory)) {
            if (!TasksDatabaseHelper.isTaskFinished(getActivity(), charStory)) {
                mStoryPremiumBadge.setVisibility(View.VISIBLE);
                mStoryPremiumBadge.setBackgroundResource(R.drawable.create_icon_locked);
            } else {
                mStoryPremiumBadge.setBackgroundResource(R.drawable.create_icon_timer);
                mStoryPremiumBadge.setVisibility(View.GONE);
                mLockTimerView.setVisibility(View.VISIBLE);
                mUnlockTimer.setListener(this);
                mUnlockTimer.start(getActivity(), charStory);
            }
        } else {
            mUnlockTimer.cancel();
            mLockTimerView.setVisibility(View.GONE);
            if (bundle.isFree() || bundle.isOwned()) {
                mStoryPremiumBadge.setVisibility(View.GONE);
            } else {
                mStoryPremiumBadge.setBackgroundResource(R.drawable.z_ani_ic_premflag_enabled);
                mStoryPremiumBadge.setVisibility(View.VISIBLE);
            }
        }

        // Free or owned bundles use the secondary accent colour for the title and timer; all other
        // bundles use the red accent.
        if (bundle.isFree() || bundle.isOwned()) {
            mStoryTitleView.setTextColor(getActivity().getResources().getColor(R.color.accent_secondary));
            mLockTimerView.setTextColor(getActivity().getResources().getColor(R.color.accent_secondary));
        } else {
            mStoryTitleView.setTextColor(getActivity().getResources().getColor(R.color.accent_mixed_red));
            mLockTimerView.setTextColor(getActivity().getResources().getColor(R.color.accent_mixed_red));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mAudioController != null)
            mAudioController.removeListener(this);

        // Stops the countdown so onTick and onFinished do not run after destruction.
        mUnlockTimer.cancel();

        if (mBitmapCache != null) {
            mBitmapCache.release();
            mBitmapCache.setListener(null);
        }
    }

    @Override
    public void onAudioEvent(AudioController audioController, AudioController.AudioEvent event) {
        // Only recording start and stop events are dispatched; other event types are ignored.
        if (event.type == AudioController.AudioEvent.EventType.RECORD_START) {
            onRecordStarted();
        }
        if (event.type == AudioController.AudioEvent.EventType.RECORD_STOP) {
            onRecordStopped();
        }
    }

    private void onRecordStopped() {
    }

    private void onRecordStarted() {
    }

    @Override
    public void onImageLoaded(CachedImage image) {
        DefaultLogger.d(TAG, "BitmapCache: onImageLoaded - " + image);

        // Redraws the carousel so the newly cached bitmap is painted.
        mStoryView.invalidate();
    }

    @Override
    public void onAllImagesLoaded() {
        DefaultLogger.d(TAG, "BitmapCache: onAllImagesLoaded");

        mStoryView.invalidate();
    }

    @Override
    public void onTick(String timeRemaining) {
        // The remaining time is shown exactly as UnlockTimer formats it.
        mLockTimerView.setText(timeRemaining);
    }

    @Override
    public void onFinished() {
        // When the countdown ends, the timer text is cleared and hidden and the lock badge is
        // shown again.
        mLockTimerView.setText("");
        mStoryPremiumBadge.setVisibility(View.VISIBLE);
        mLockTimerView.setVisibility(View.GONE);
        mStoryPremiumBadge.setBackgroundResource(R.drawable.create_icon_locked);
    }
}
