/*
 * Shows the stories of every owned bundle as one horizontal pager, drives the focused story's
 * speech bubble and sprite animation, and reports focus and clicks through Callbacks. setBundles
 * builds a flat story list with a story-to-bundle map, then resets the pager, a fresh
 * BitmapPagerCache and the page indicator, which counts stories within the focused story's bundle.
 * An optional auto switcher pages through the stories on a Handler, and while it is enabled no
 * animation starts. setBundles and the other external calls use views assigned in onCreateView, so
 * they must run after it.
 */
package com.galsalio.sdk.ui.carousel;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.viewpagerindicator.ZoobePageIndicator;
import com.galsalio.sdk.R;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.models.StoryCharAnimation;
import com.galsalio.sdk.sprites.AnimationDownloadReceiver;
import com.galsalio.sdk.sprites.SpriteBitmapLoader;
import com.galsalio.sdk.ui.base.BaseFragment;
import com.galsalio.sdk.ui.carousel.adapters.StoriesPagerAdapter;
import com.galsalio.sdk.ui.carousel.views.StoryBubbleView;
import com.galsalio.sdk.ui.carousel.views.StoryCarouselView;
import com.galsalio.sdk.ui.pager.cache.BitmapPagerCache;
import com.galsalio.sdk.ui.pager.cache.CachedImage;
import com.galsalio.sdk.ui.widgets.CircularViewPagerWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives four kinds of events: pager page changes, sprite load results, story clicks from the
 * adapter, and image progress from the bitmap cache.
 */
public class StorySelectorFragment extends BaseFragment implements ViewPager.OnPageChangeListener,
        SpriteBitmapLoader.SpriteLoadListener, StoriesPagerAdapter.StoryOnClickListener,
        BitmapPagerCache.OnLoadListener {

    private static final String TAG = "Galsalio.Story.Selector";

    /**
     * Milliseconds between automatic page changes, and also before the first one.
     */
    private static final int FEATURES_SWITCH_DELAY = 1500;

    /**
     * False when the screenInches resource is 10; it gates sprite loading and decides which URL
     * the loading bar checks.
     */
    private boolean animationEnabled;
    /**
     * Last pending delayed-start task, kept so a newer request or stopStoryAnimation can cancel it
     * before it fires.
     */
    private Runnable focusDelayRunnable;

    private StoryCarouselView mStoryView;
    private ViewPager mStoriesPager;
    private List<CharStory> mStories;
    private StoriesPagerAdapter mStoriesAdapter;
    private ZoobePageIndicator mStoriesIndicator;
    private SpriteBitmapLoader mSpriteLoader;
    private AnimationDownloadReceiver mSpriteServiceReceiver;
    /**
     * Story whose animation was last loaded; startStoryAnimation compares against it by reference
     * to skip reloading, and onSpritesLoaded drops sprites for any other animation.
     */
    private CharStory currentAnimationStory;
    private BitmapPagerCache mBitmapCache;
    private StoryBubbleView mBubbleView;
    private ProgressBar mLoadingBar;

    /**
     * No-op callbacks used until setCallbacks is called, so callback calls need no null check.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        public void onStorySelected(CharBundle bundle, CharStory story) {
        }

        public void onStoryFocus(CharBundle bundle, CharStory story) {
        }
    };
    private Callbacks mCallbacks = sDummyCallbacks;

    private View leftButton;

    private View rightButton;

    /**
     * Rebuilt by each buildStoryList call; maps every listed story to its owned bundle for the
     * indicator and the callbacks.
     */
    private Map<CharStory, CharBundle> storyToBundleTable;

    /** If enabled, the stories are switched automatically */
    private boolean storySwitcherEnabled = false;

    /** Indicates if we're paused */
    public boolean isPaused = true;

    /** Handler for the automatic story switcher */
    private Handler mHandler = new Handler();

    /** Pointer for the automatic switcher */
    private int switcherId = 0;
    /**
     * Each run shows page switcherId, then advances it. With 3 pages, runs 1500 ms apart show
     * pages 0, 1 and 2; the fourth run finds switcherId equal to the count, sets item 3 and turns
     * the switcher off instead of rescheduling.
     */
    private Runnable mStorySwitcher = new Runnable() {

        @Override
        public void run() {
            // Without an adapter the task neither moves the pager nor reschedules, so switching
            // stops.
            if (mStoriesPager.getAdapter() != null) {
                int count = mStoriesPager.getAdapter().getCount();
                Log.i(TAG, "Story Switching... " + switcherId);

                if (switcherId == count) {
                    mStoriesPager.setCurrentItem(switcherId, true);
                    disableStorySwitcher();
                } else {
                    mStoriesPager.setCurrentItem(switcherId, true);
                    mHandler.postDelayed(mStorySwitcher, FEATURES_SWITCH_DELAY);
                    switcherId++;
                }
            }
        }
    };
    /**
     * Separate from mHandler, so cancelling a delayed animation start never removes the switcher
     * task.
     */
    private Handler focusDelayHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //Enable only for normal screens
        animationEnabled = (getResources()
                .getInteger(R.integer.screenInches) == 10) ? false : true;

        initAnimationLoader();
        super.onCreate(savedInstanceState);
    }

    public interface Callbacks {
        public abstract void onStorySelected(CharBundle bundle, CharStory story);

        public abstract void onStoryFocus(CharBundle bundle, CharStory story);
    }

    @Override
    public void onStart() {
        // getCurrentStory is null before any stories are set; startStoryAnimation then returns
        // early.
        startStoryAnimation(getCurrentStory());
        super.onStart();
    }

    @Override
    public void onStop() {
        // The auto switcher is not stopped here; onPause stops it.
        stopStoryAnimation();
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View v = inflater.inflate(R.layout.fragment_home_stories, container, false);

        mStoryView = (StoryCarouselView) v.findViewById(R.id.story_view);
        mLoadingBar = (ProgressBar) v.findViewById(R.id.loading_bar);
        mBubbleView = (StoryBubbleView) v.findViewById(R.id.speech_bubble);

        /*
         * Animation enabled
         */
        mStoryView.setAnimationEnabled(animationEnabled);

        /// pager init
        ViewPager baseStoriesPager = (ViewPager) v.findViewById(R.id.pager);
        // All later pager calls go through this wrapper; only the fading-edge setting is applied
        // to the base pager.
        mStoriesPager = new CircularViewPagerWrapper(baseStoriesPager);

        // When the view is recreated after setBundles, the existing adapter is reattached to the
        // new pager.
        if (mStoriesAdapter != null) {
            mStoriesPager.setAdapter(mStoriesAdapter);
        }

        baseStoriesPager.setHorizontalFadingEdgeEnabled(false);

        /// indicator
        mStoriesIndicator = (ZoobePageIndicator) v.findViewById(R.id.stories_indicator);
        mStoriesIndicator.setIconResId(R.drawable.z_ani_stories_indicator);

        leftButton = v.findViewById(R.id.left_button);
        rightButton = v.findViewById(R.id.right_button);

        if (leftButton != null) {
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // At either end the index may fall outside the page range; it is passed on
                    // unchanged.
                    setSelectedStoryByPos(mStoriesPager.getCurrentItem() - 1);
                }
            });
        }

        if (rightButton != null) {
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedStoryByPos(mStoriesPager.getCurrentItem() + 1);
                }
            });
        }

        return v;
    }

    /**
     * Stops the switcher and animation first, then replaces the cache. The old cache is released
     * and detached so its late loads cannot call back. The page listener is attached after
     * setCurrentItem, so the starting page does not reach onPageSelected; that is why the
     * indicator and cache are updated explicitly below.
     */
    private void setStoriesWithPos(List<CharStory> stories, int startingPosition) {
        Log.d(TAG, "setStoriesWithPos - " + stories.size() + " / " + startingPosition);
        this.mStories = stories;

        disableStorySwitcher();
        stopStoryAnimation();

        if (mStoriesAdapter == null) {
            mStoriesAdapter = new StoriesPagerAdapter(getActivity(), this);
        }

        if (mBitmapCache != null) {
            mBitmapCache.release();
            mBitmapCache.setListener(null);
        }

        mBitmapCache = new BitmapPagerCache(getActivity());
        mBitmapCache.setListener(this);

        mStoriesAdapter.setStories(stories);
        mStoryView.setStories(mBitmapCache, stories);
        mStoriesPager.setAdapter(mStoriesAdapter);
        mStoriesPager.setCurrentItem(startingPosition);
        mStoriesPager.setOnPageChangeListener(this);
        mStoriesAdapter.notifyDataSetChanged();

        /// update page indicator
        updatePageIndicator(startingPosition);

        // Navigation buttons are hidden for zero or one story; both buttons must exist for either
        // to change.
        int buttonVis = (stories.size() > 1) ? View.VISIBLE : View.INVISIBLE;

        if (leftButton != null && rightButton != null) {
            leftButton.setVisibility(buttonVis);
            rightButton.setVisibility(buttonVis);
        }

        // Warms the cache around the starting page.
        if (mBitmapCache != null) {
            mBitmapCache.updateCache(startingPosition);
        }
    }

    /**
     * Does nothing if position is already current; otherwise it stops the switcher and the
     * animation before moving.
     */
    private void setSelectedStoryByPos(int position) {
        if (position != mStoriesPager.getCurrentItem()) {
            disableStorySwitcher();

            stopStoryAnimation();
            mStoriesPager.setCurrentItem(position);

            /// update page indicator
            updatePageIndicator(position);

            /// update cache position
            if (mBitmapCache != null) {
                mBitmapCache.updateCache(position);
            }
        }
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Dragging turns the switcher off for good, since storySwitcherEnabled is cleared;
        // reaching idle schedules the animation 200 ms later.
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            stopStoryAnimation();
            disableStorySwitcher();
        } else if (state == ViewPager.SCROLL_STATE_IDLE) {
            startStoryAnimationDelayed(getCurrentStory(), 200);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Passes scroll progress so the carousel can draw between two pages.
        mStoryView.setPosition(position, positionOffset);
    }

    @Override
    public void onPageSelected(int position) {
        // For an out-of-range position this is null, so the bundle and the callback arguments are
        // null too.
        CharStory selectedStory = getStory(position);
        CharBundle selectedBundle = getBundle(selectedStory);

        Log.i(TAG, "Story at position [" + position + "] selected - " + selectedStory);

        if (mBitmapCache != null) {
            mBitmapCache.updateCache(position);
        }

        // The indicator counts within the story's bundle: for the third story of a 4-story bundle
        // it shows count 4 with item 2.
        updatePageIndicator(selectedStory);

        // Focus is reported on each page selection; onStorySelected comes only from a click.
        mCallbacks.onStoryFocus(selectedBundle, selectedStory);
    }

    @Override
    public void onStoryClicked(CharStory story) {
        Log.d(TAG, "onStoryClicked");
        if (story != null) {
            CharBundle selectedBundle = getBundle(story);
            mCallbacks.onStorySelected(selectedBundle, story);
        }
    }

    /**
     * Restarts from page index 0 and posts only when resumed; otherwise onResume starts it.
     */
    protected void enableStorySwitcher() {
        stopStoryAnimation();

        storySwitcherEnabled = true;
        switcherId = 0;
        if (storySwitcherEnabled && !isPaused) {
            doStartStorySwitcher();
        }
    }

    /**
     * Once disabled, only enableStorySwitcher turns it back on.
     */
    protected void disableStorySwitcher() {
        storySwitcherEnabled = false;
        doStopStorySwitcher();
    }

    private void doStopStorySwitcher() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mStorySwitcher);
        }
    }

    /**
     * Removing first keeps repeated starts from queuing two tasks.
     */
    private void doStartStorySwitcher() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mStorySwitcher);
            mHandler.postDelayed(mStorySwitcher, FEATURES_SWITCH_DELAY);
        }
    }

    /**
     * storySwitcherEnabled and switcherId are kept, so onResume continues from the page where
     * switching stopped.
     */
    @Override
    public void onPause() {
        isPaused = true;
        super.onPause();
        doStopStorySwitcher();
    }

    @Override
    public void onResume() {
        isPaused = false;
        super.onResume();

        if (storySwitcherEnabled && !isPaused) {
            doStartStorySwitcher();
        }
    }

    /**
     * Does nothing while the switcher is enabled. Each call replaces the pending task, so only the
     * latest story starts.
     */
    protected void startStoryAnimationDelayed(final CharStory story, int delayMillis) {
        Log.d(TAG, "startStoryAnimationDelayed - " + story);
        // start animation only if auto switcher is disabled
        if (!storySwitcherEnabled) {
            if (focusDelayRunnable != null) {
                focusDelayHandler.removeCallbacks(focusDelayRunnable);
            }

            focusDelayRunnable = new Runnable() {
                @Override
                public void run() {
                    startStoryAnimation(story);
                }
            };

            focusDelayHandler.postDelayed(focusDelayRunnable, delayMillis);
        }
    }

    protected void startStoryAnimation(CharStory story) {
        Log.d(TAG, "startStoryAnimation - " + story);

        // if auto story switcher's enabled don't start the animations
        if (storySwitcherEnabled || story == null) {
            return;
        }

        /// start bubble animation
        mBubbleView.setStory(story);
        mBubbleView.showBubble(true);

        // For the same story the sprites are already loaded, so the animation just restarts.
        if (story == currentAnimationStory) {
            /// story already loaded, only start if has animation
            if (story.hasAnimation()) {
                mStoryView.startStoryAnimation();
            }
        } else {
            /// new animation
            unloadAnimation();
            // Loading is asynchronous: the view starts before the sprites arrive, and
            // onSpritesLoaded supplies them later.
            if (story.hasAnimation() && animationEnabled) {
                loadAnimation(story.getAnimation());

                /// start animations
                mStoryView.startStoryAnimation();
            }
            currentAnimationStory = story;
        }
    }

    protected void stopStoryAnimation() {
        Log.d(TAG, "stopStoryAnimation");

        /// stop story animation and hide the bubble
        mStoryView.stopStoryAnimation();
        mBubbleView.hideBubble();

        if (focusDelayRunnable != null) {
            focusDelayHandler.removeCallbacks(focusDelayRunnable);
        }
    }

    ///------------------------------------------------------
    /// SpriteBitmapLoader handling
    ///------------------------------------------------------
    private void initAnimationLoader() {
        /// sprite loader
        mSpriteServiceReceiver = new AnimationDownloadReceiver(getActivity());
        // The loader reports back to this fragment through onSpritesLoaded.
        mSpriteLoader = new SpriteBitmapLoader(getActivity(), mSpriteServiceReceiver, this);
    }

    private void loadAnimation(StoryCharAnimation animation) {
        Log.d(TAG, "loadAnimation : " + animation.getSpriteUrl());
        if (animationEnabled) {
            mSpriteLoader.loadSprites(animation);
        }
    }

    @Override
    public void onSpritesLoaded(StoryCharAnimation animation, List<Bitmap> sprites) {
        Log.d(TAG, "onSpritesLoaded -- " + (animation == currentAnimationStory.getAnimation()));
        // The reference check discards a load that finished after the user moved to another story.
        if (animation == currentAnimationStory.getAnimation()) {
            mStoryView.setAnimationSprites(animation, sprites);
        }
    }

    private void unloadAnimation() {
        Log.d(TAG, "unloadAnimation");
        // Cancels any load in flight, so sprites for the previous story are not delivered.
        mSpriteLoader.cancelLoad();
        mStoryView.clearAnimationSprites();
    }

    @Override
    public void onImageLoaded(CachedImage image) {
        Log.d(TAG, "BitmapCache: onImageLoaded - " + image);
        // Redraws so newly cached images appear, then rechecks whether the focused image is still
        // loading.
        mStoryView.invalidate();
        updateLoadingBar();
    }

    @Override
    public void onAllImagesLoaded() {
        Log.d(TAG, "BitmapCache: onAllImagesLoaded");
        mStoryView.invalidate();
        updateLoadingBar();
    }

    /**
     * Picks the URL the focused page draws: the animation background when animated, otherwise
     * storyImage. The bar shows only while the cache tracks that URL and it is not yet loaded; an
     * untracked URL hides it. This needs a current story and a cache.
     */
    private void updateLoadingBar() {
        /// check if the focused story is cached, if not, display the loading bar         
        CharStory story = getCurrentStory();
        String focusedStoryUrl;
        if (story.hasAnimation() && animationEnabled) {
            focusedStoryUrl = story.getAnimation().getBackgroundUrl();
        } else {
            focusedStoryUrl = story.storyImage;
        }

        CachedImage image = mBitmapCache.getCachedImage(focusedStoryUrl);
        if (image != null && !image.isLoaded()) {
            mLoadingBar.setVisibility(View.VISIBLE);
        } else {
            mLoadingBar.setVisibility(View.INVISIBLE);
        }
    }

    ///------------------------------------------------------
    /// Helper methods
    ///------------------------------------------------------
    private CharStory getStory(int position) {
        // Logs instead of throwing and returns null for an out-of-range position or a null list.
        try {
            return mStories.get(position);
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "Error getting story - " + mStories.size() + " pos=" + position);
        } catch (NullPointerException e) {
            Log.e(TAG, "Error getting story - stories is null");
        }

        return null;
    }

    public CharStory getCurrentStory() {
        return getStory(mStoriesPager.getCurrentItem());
    }

    /**
     * Falls back to 0 when the story is absent; for example, a story from an unowned bundle
     * selects the first page.
     */
    private static int getStoryPos(List<CharStory> stories, CharStory story) {
        int pos = stories.indexOf(story);
            pos = (pos < 0) ? 0 : pos;
        return pos;
    }

    private CharBundle getBundle(CharStory story) {
        return storyToBundleTable.get(story);
    }

    ///------------------------------------------------------
    /// External calls
    ///------------------------------------------------------

    public void setBundles(List<CharBundle> bundles, CharBundle selectedBundle,
            CharStory selectedStory, boolean startStorySwitcher) {
        List<CharStory> stories = buildStoryList(bundles);

        int pos = 0;
        if (selectedStory != null) {
            pos = getStoryPos(stories, selectedStory);
        } else if (selectedBundle != null) {
            // The bundle must have at least one story; if it is not owned, pos falls back to 0.
            pos = getStoryPos(stories, selectedBundle.getStories().get(0));
        }

        setStoriesWithPos(stories, pos);
        // Runs either the switcher or the current animation, not both, since startStoryAnimation
        // returns early while the switcher is enabled.
        if (startStorySwitcher) {
            enableStorySwitcher();
        } else {
            startStoryAnimation(getCurrentStory());
        }
    }

    public void setSelectedBundle(CharBundle bundle) {
        // The bundle must have at least one story.
        setSelectedStory(bundle.getStories().get(0));
    }

    public void setSelectedStory(CharStory story) {
        // Requires an earlier setBundles call, since mStories is read here.
        setSelectedStoryByPos(getStoryPos(mStories, story));
    }

    public CharBundle getCurrentBundle() {
        return getBundle(getCurrentStory());
    }
    
    ///------------------------------------------------------
    /// Private calls
    ///------------------------------------------------------

    private List<CharStory> buildStoryList(List<CharBundle> bundles) {

        List<CharStory> stories = new ArrayList<CharStory>();
        storyToBundleTable = new HashMap<CharStory, CharBundle>();

        // Stories keep bundle order, then their order within each bundle. If a story is in two
        // bundles, it is listed twice, the map keeps the later bundle, and indexOf finds the first
        // entry.
        for (CharBundle bundle : bundles) {
            /// Only owned bundles
            if (bundle.isOwned()) {
                for (CharStory story : bundle.getStories()) {
                    stories.add(story);
                    storyToBundleTable.put(story, bundle);
                }
            }
        }

        return stories;
    }

    private void updatePageIndicator(int position) {
        updatePageIndicator(getStory(position));
    }

    private void updatePageIndicator(CharStory story) {
        CharBundle bundle = getBundle(story);
        // A null or unmapped story leaves the indicator unchanged.
        if (bundle != null) {
            mStoriesIndicator.setCount(bundle.getStories().size());
            mStoriesIndicator.setCurrentItem(bundle.getStories().indexOf(story));
        }
    }
}
