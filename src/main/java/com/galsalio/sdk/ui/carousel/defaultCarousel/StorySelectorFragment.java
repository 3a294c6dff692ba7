/*
 * Shows the stories of owned bundles in a circular pager, keeps a page indicator for each story's
 * place within its bundle, and plays a per-story sprite animation with a speech bubble once the
 * pager settles. setBundles or reorderBundles flattens the bundles into mStories and
 * storyToBundleTable, then setStoriesWithPos wires up the adapter, carousel view and bitmap cache.
 * Page events then refresh the cache window and indicator and notify Callbacks. Dragging stops the
 * animation and the switcher, and an idle pager restarts the animation after 200 ms. An optional
 * auto switcher advances pages every 1500 ms while resumed, and no animation starts while it is
 * enabled.
 */
package com.galsalio.sdk.ui.carousel.defaultCarousel;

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
import com.galsalio.sdk.ui.carousel.defaultCarousel.adapters.StoriesPagerAdapter;
import com.galsalio.sdk.ui.carousel.defaultCarousel.views.StoryBubbleView;
import com.galsalio.sdk.ui.carousel.defaultCarousel.views.StoryCarouselView;
import com.galsalio.sdk.ui.pager.cache.BitmapPagerCache;
import com.galsalio.sdk.ui.pager.cache.CachedImage;
import com.galsalio.sdk.ui.widgets.CircularViewPagerWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own listener for pager scrolling, sprite loading, adapter clicks and bitmap
 * cache loads, so each of those sources calls back into the methods below.
 */
public class StorySelectorFragment extends BaseFragment implements
		ViewPager.OnPageChangeListener, SpriteBitmapLoader.SpriteLoadListener,
		StoriesPagerAdapter.StoryOnClickListener, BitmapPagerCache.OnLoadListener {

	private static final String TAG = "Galsalio.Story.Selector";

	/**
	 * onStoryFocus fires from onPageSelected and may receive nulls for an unknown position;
	 * onStorySelected fires only for a non-null clicked story.
	 */
	public static abstract interface Callbacks {
		public void onStoryFocus(CharBundle bundle, CharStory story);
		public void onStorySelected(CharBundle bundle, CharStory story);
	}

	/**
	 * No-op default, so page and click events that arrive before setCallbacks do nothing.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onStorySelected(CharBundle bundle, CharStory story) {
		}
		@Override
		public void onStoryFocus(CharBundle bundle, CharStory story) {
		}
	};

	private Callbacks mCallbacks = sDummyCallbacks;

	private List<CharStory> mStories;
	/**
	 * Rebuilt by each buildStoryList call; a story missing from it, or a null story, gives a null
	 * bundle from getBundle.
	 */
	private Map<CharStory, CharBundle> storyToBundleTable;
	
	private StoryCarouselView mStoryView;
	private ProgressBar mLoadingBar;
	private StoryBubbleView mBubbleView;
	private StoriesPagerAdapter mStoriesAdapter;
	private ViewPager mStoriesPager;
	private ZoobePageIndicator mStoriesIndicator;
	private SpriteBitmapLoader mSpriteLoader;
	private AnimationDownloadReceiver mSpriteServiceReceiver;
	private BitmapPagerCache mBitmapCache;
	/**
	 * The story whose animation was last set up, compared by reference in startStoryAnimation and
	 * onSpritesLoaded.
	 */
	private CharStory currentAnimationStory;
	
	private View rightButton;
	private View leftButton;
	
	// TODO: store in instance state?
	private boolean storySwitcherEnabled = false;
	/**
	 * Starts true, so enableStorySwitcher cannot post anything until onResume has run.
	 */
	public boolean isPaused = true;
	private Handler mHandler = new Handler();
	/**
	 * Next pager index the switcher moves to; it starts at 0.
	 */
	private int switcherId = 0;
	private final static int FEATURES_SWITCH_DELAY = 1500;

	private boolean animationEnabled;
	
	/**
	 * Each run moves the pager, reposts itself after FEATURES_SWITCH_DELAY and increments
	 * switcherId. Example with 3 pages: runs show 0, 1 and 2, and the fourth run, with switcherId
	 * at 3, moves to 3 and stops.
	 */
	private Runnable mStorySwitcher = new Runnable() {
		@Override
		public void run() {
			if (mStoriesPager.getAdapter() != null) {
				int count = mStoriesPager.getAdapter().getCount();
				Log.i(TAG, "Story Switching... " + switcherId);
				// Once switcherId reaches or passes the adapter count the pager is moved to that index
				// one last time and the switcher stops. switcherId is never reset, so a later enable
				// carries on from where it stopped.
				if (switcherId >= count) {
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
	 * Kept so that a later delayed start or stopStoryAnimation can remove the pending post.
	 */
	private Runnable focusDelayRunnable;
	private Handler focusDelayHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		//TODO cancel on configuration change?

		animationEnabled = !getResources().getBoolean(R.bool.isTablet);
		// animationEnabled is set first, and tablets never load sprites; the loader is built here,
		// before any view exists.
		initAnimationLoader();

		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onStart() {
		// Restarts the animation of the page currently shown each time the fragment becomes
		// visible.
		startStoryAnimation(getCurrentStory());
		super.onStart();
	}
	
	@Override
	public void onStop() {
		stopStoryAnimation();
		super.onStop();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");

		View view = inflater.inflate(R.layout.fragment_home_stories, container, false);

		mStoryView = (StoryCarouselView) view.findViewById(R.id.story_view);
		mLoadingBar = (ProgressBar) view.findViewById(R.id.loading_bar);
		mBubbleView = (StoryBubbleView) view.findViewById(R.id.speech_bubble);

		mStoryView.setAnimationEnabled(animationEnabled);

		ViewPager baseStoriesPager = (ViewPager) view.findViewById(R.id.pager);
		// Later pager calls go through the circular wrapper, while view settings such as the
		// fading edge are applied to the base pager.
		mStoriesPager = new CircularViewPagerWrapper(baseStoriesPager);

		// Can be null, handled in the setStory methods
		if (mStoriesAdapter != null) {
			// Re-attaches the adapter when the view is recreated after stories have already been
			// set.
			mStoriesPager.setAdapter(mStoriesAdapter);
		}

		// Disable edge effect
		baseStoriesPager.setHorizontalFadingEdgeEnabled(false);

		mStoriesIndicator = (ZoobePageIndicator) view.findViewById(R.id.stories_indicator);
		mStoriesIndicator.setIconResId(R.drawable.z_ani_stories_indicator);

		leftButton = view.findViewById(R.id.left_button);
		rightButton = view.findViewById(R.id.right_button);

		if(leftButton != null) {
			leftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Both arrows step by one page through setSelectedStoryByPos; either arrow may
					// be absent from the layout.
					setSelectedStoryByPos(mStoriesPager.getCurrentItem() - 1);
				}
			});
		}

		if(rightButton != null) {
			rightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setSelectedStoryByPos(mStoriesPager.getCurrentItem() + 1);
				}
			});
		}

		return view;
	}

	private void initBitmapCache() {
		if (mBitmapCache != null) {
			// The old cache is released and detached before being replaced, so its late loads
			// don't reach this fragment.
			mBitmapCache.release();
			mBitmapCache.setListener(null);
		}
		mBitmapCache = new BitmapPagerCache(getActivity());
		mBitmapCache.setListener(this);	
	}

	private void setStoriesWithPos(List<CharStory> stories, int startingPosition) {
		Log.d(TAG, "setStoriesWithPos - " + stories.size() + " / " + startingPosition);
		mStories = stories;
		// Stops the switcher and any animation before the list is swapped, so neither acts on the
		// old stories.
		disableStorySwitcher();
		stopStoryAnimation();

		if (mStoriesAdapter == null) {
			// The adapter is created once and reused across later calls.
			mStoriesAdapter = new StoriesPagerAdapter(getActivity(), this);
		}

		mStoriesAdapter.setStories(stories);

		mStoryView.setStories(mBitmapCache, stories, false);

		mStoriesPager.setAdapter(mStoriesAdapter);
		mStoriesPager.setCurrentItem(startingPosition);
		mStoriesPager.setOnPageChangeListener(this);

		// The indicator and cache are updated directly here rather than left to a page-change
		// event.
		mStoriesAdapter.notifyDataSetChanged();
		updatePageIndicator(startingPosition);

		// Arrows are shown only with two or more stories, and changed only when both exist.
		int visibility = stories.size() > 1 ? View.VISIBLE : View.INVISIBLE;
		if (leftButton != null && rightButton != null) {
			leftButton.setVisibility(visibility);
			rightButton.setVisibility(visibility);
		}

		if (mBitmapCache != null) {
			mBitmapCache.updateCache(startingPosition);
		}	
	}

	private void setSelectedStoryByPos(int position) {
		// Does nothing when already on the page, so a running animation is not stopped.
		if (position != mStoriesPager.getCurrentItem()) {
			disableStorySwitcher();
			stopStoryAnimation();
			mStoriesPager.setCurrentItem(position);
			updatePageIndicator(position);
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

	// ViewPager.OnPageChangeListener Methods
	@Override
	public void onPageScrollStateChanged(int state) {
		// A user drag also turns the switcher off, so the delayed start on idle is not blocked by
		// it.
		if (ViewPager.SCROLL_STATE_DRAGGING == state) {
			stopStoryAnimation();
			disableStorySwitcher();
		} else if (ViewPager.SCROLL_STATE_IDLE == state) {
			startStoryAnimationDelayed(getCurrentStory(), 200);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		// Passes the fractional offset so the carousel view can draw between pages.
		mStoryView.setPosition(position, positionOffset);
	}

	@Override
	public void onPageSelected(int position) {
		// getStory returns null for an out-of-range position, and getBundle then returns null too.
		CharStory selectedStory = getStory(position);
		CharBundle selectedBundle = getBundle(selectedStory);
		Log.i(TAG, "Story at position ["+ position +"] selected - " + selectedStory);
		if (mBitmapCache != null) {
			mBitmapCache.updateCache(position);
		}
		updatePageIndicator(selectedStory);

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

	/*
	 * Story Switcher
	 */

	protected void enableStorySwitcher() {
		// The animation is stopped before the flag is set, because startStoryAnimation refuses to
		// run while the flag is true.
		stopStoryAnimation();
		storySwitcherEnabled  = true;
		// really start it if we have a loaded activity & view
		if (storySwitcherEnabled && !isPaused) {
			// When still paused, onResume starts the switcher later because the flag stays set.
			doStartStorySwitcher();
		}
	}
	
	protected void disableStorySwitcher() {
		storySwitcherEnabled  = false;
		doStopStorySwitcher();
	}
	
	private void doStopStorySwitcher() {
		if (mHandler != null) {
			mHandler.removeCallbacks(mStorySwitcher);
		}
	}
	
	private void doStartStorySwitcher() {
		if (mHandler != null) {
			// Removing first keeps at most one pending switcher post.
			mHandler.removeCallbacks(mStorySwitcher);
			mHandler.postDelayed(mStorySwitcher, FEATURES_SWITCH_DELAY);
		}
	}

	/*
	 * Animation lifecycle
	 */

	@Override
	public void onPause() {
		isPaused = true;
		super.onPause();
		// Stops posting but leaves storySwitcherEnabled set, so onResume resumes the switcher.
		doStopStorySwitcher();
	}
	
	@Override
	public void onResume() {
		isPaused = false;
		super.onResume();
		// resume if we had started before
		if (storySwitcherEnabled && !isPaused) {
			doStartStorySwitcher();
		}
	}

	/*
	 * Animation logic
	 */

	protected void startStoryAnimationDelayed(final CharStory story, int delayMillis) {
		Log.d(TAG, "startStoryAnimationDelayed - " + story);
		// While the switcher runs, nothing is scheduled; otherwise each call replaces the pending
		// start, so a burst of idle events starts only the last story.
		if (!storySwitcherEnabled) {
			if (focusDelayRunnable != null) {
				focusDelayHandler.removeCallbacks(focusDelayRunnable);
			}
			focusDelayRunnable = new Runnable() {
				public void run() {
					startStoryAnimation(story);
				}
			};
			focusDelayHandler.postDelayed(focusDelayRunnable, delayMillis);
		}
	}

	protected void startStoryAnimation(final CharStory story) {
		Log.d(TAG, String.format("qaq startStoryAnimation - %s isCurrent:%b switchEnabled=%b hasAnim=%b", 
				story, (story == currentAnimationStory), storySwitcherEnabled, 
				(story != null ? story.hasAnimation() : false) ));

		// For the same story the sprites are reused and only playback restarts; for a new story
		// the old sprites are cleared and new ones loaded if enabled.
		if (!storySwitcherEnabled && story != null) {
			mBubbleView.setStory(story);
			mBubbleView.showBubble(true);
			
			if (story == currentAnimationStory) {
				if (story.hasAnimation()) {
					mStoryView.startStoryAnimation();
				}
			} else {
				unloadAnimation();
				if (story.hasAnimation() && animationEnabled) {
					loadAnimation(story.getAnimation());
					mStoryView.startStoryAnimation();
				}
				// Remembered even when it has no animation, so repeated calls for it skip the
				// unload.
				currentAnimationStory = story;
			}
		}
	}

	protected void stopStoryAnimation() {
		Log.d(TAG, "stopStoryAnimation");
		// Also cancels a pending delayed start, so a stopped animation can't restart on its own.
		mStoryView.stopStoryAnimation();
		mBubbleView.hideBubble();
		
		if (focusDelayRunnable != null) {
			focusDelayHandler.removeCallbacks(focusDelayRunnable);
		}
	}

	/*
	 * Animation loading
	 */

	private void initAnimationLoader() {
		// TODO: can null happen?
		mSpriteServiceReceiver = new AnimationDownloadReceiver(getActivity());
		// Passing this fragment as listener routes finished loads to onSpritesLoaded.
		mSpriteLoader = new SpriteBitmapLoader(getActivity(), mSpriteServiceReceiver, this);
	}

	// TODO: check if we've already downloaded
	// TODO: better/different functions to manage lifcycle
	private void loadAnimation(StoryCharAnimation animation) {
		Log.d(TAG, "loadAnimation : "+animation.getSpriteUrl());
		if (animationEnabled) {
			mSpriteLoader.loadSprites(animation);
		}
	}

	@Override
	public void onSpritesLoaded(StoryCharAnimation animation,
			List<Bitmap> sprites) {
		Log.d(TAG, "qaq onSpritesLoaded -- " + (animation == currentAnimationStory.getAnimation()));
		// Sprites are applied only if they belong to the current story's animation, so results for
		// stories already scrolled past are dropped.
		if (animation == currentAnimationStory.getAnimation()) {
			mStoryView.setAnimationSprites(animation, sprites);
		}
	}

	private void unloadAnimation() {
		Log.d(TAG, "unloadAnimation");
		// The in-flight load is cancelled before clearing, so stale sprites can't arrive
		// afterwards.
		mSpriteLoader.cancelLoad();
		mStoryView.clearAnimationSprites();
	}

	// OnLoadListener
	@Override
	public void onImageLoaded(CachedImage image) {
		Log.d(TAG, "BitmapCache: onImageLoaded - " + image);
		// TODO: only invalidate if current selected??
		mStoryView.invalidate();
		// Each finished image may be the focused story's, so the bar is rechecked every time.
		updateLoadingBar();
	}

	@Override
	public void onAllImagesLoaded() {
		Log.d(TAG, "BitmapCache: onAllImagesLoaded");
		// TODO: only invalidate if current selected??
		mStoryView.invalidate();
		updateLoadingBar();
	}

	/**
	 * The bar is visible only while the focused story's image is in the cache and not yet loaded.
	 * The URL is the animation background when animation is on, otherwise the story image; an
	 * image the cache doesn't hold hides the bar.
	 */
	private void updateLoadingBar() {
		// TODO: fix access to current story outside activity lifecycle
		CharStory story = getCurrentStory();
		if (story == null) {
			mLoadingBar.setVisibility(View.INVISIBLE);
		} else {
			String focusedStoryUrl;
			if (story.hasAnimation() && animationEnabled) {
				focusedStoryUrl = story.getAnimation().getBackgroundUrl();
			} else {
				focusedStoryUrl = story.storyImage;
			}

			CachedImage image = mBitmapCache.getCachedImage(focusedStoryUrl);
			if (image == null || image.isLoaded()) {
				mLoadingBar.setVisibility(View.INVISIBLE);
			} else {
				mLoadingBar.setVisibility(View.VISIBLE);
			}
		}
	}

	/*
	 * Stories list management
	 */

	private CharStory getStory(int position) {
		// A bad position or a null list is logged and turned into null instead of throwing, so
		// callers must handle null.
		try {
			return mStories.get(position);
		} catch (IndexOutOfBoundsException e) {
			Log.e(TAG, "Error getting story - " + mStories.size() + " pos="+position);
		} catch (NullPointerException e) {
			Log.e(TAG, "Error getting story - stories is null");
		}
		return null;
	}

	public CharStory getCurrentStory() {
		return getStory(mStoriesPager.getCurrentItem());
	}

	private static int getStoryPos(List<CharStory> stories, CharStory story) {
		// A story not in the list maps to 0, so selecting it shows the first page.
		int pos = stories.indexOf(story);
		return (pos >= 0 ? pos : 0);
	}

	private CharBundle getBundle(CharStory story) {
		return storyToBundleTable.get(story);
	}

    /**
     * selectedStory wins over selectedBundle, whose first story is used. Example: A owned with
     * s1,s2, B not owned with s3, C owned with s4 gives [s1,s2,s4]; s4 gives 2 and s3 gives 0. The
     * cache is rebuilt first because setStoriesWithPos hands it to the carousel view.
     */
    public void setBundles(List<CharBundle> bundles, CharBundle selectedBundle,
                           CharStory selectedStory, boolean startStorySwitcher) {
        List<CharStory> stories = buildStoryList(bundles);

        int pos = 0;
        if (selectedStory != null) {
            pos = getStoryPos(stories, selectedStory);
        } else if (selectedBundle != null) {
            pos = getStoryPos(stories, selectedBundle.getStories().get(0));
        }

        initBitmapCache();
        setStoriesWithPos(stories, pos);
        if (startStorySwitcher) {
            enableStorySwitcher();
        } else {
            startStoryAnimation(getCurrentStory());
        }
    }
	
	public void reorderBundles(List<CharBundle> bundles) {
		// The current story is captured before the list is rebuilt so it can be found again in the
		// new order; the bitmap cache is kept.
		CharStory selectedStory = getCurrentStory();
		List<CharStory> stories = buildStoryList(bundles);
		
		int pos = 0;
		if (selectedStory != null) {
			pos = getStoryPos(stories, selectedStory);
		}	
		
		setStoriesWithPos(stories, pos);
		startStoryAnimation(selectedStory);
	}

	public void setSelectedBundle(CharBundle bundle) {
		setSelectedStory(bundle.getStories().get(0));
	}

	public void setSelectedStory(CharStory story) {
		setSelectedStoryByPos(getStoryPos(mStories, story));
	}

	public CharBundle getCurrentBundle() {
		return getBundle(getCurrentStory());
	}

	private List<CharStory> buildStoryList(List<CharBundle> bundles) {
		List<CharStory> stories = new ArrayList<CharStory>();
		// Replaced on every call; with a story in two owned bundles, the list has it twice and the
		// map keeps the later bundle.
		storyToBundleTable = new HashMap<CharStory, CharBundle>();

		for (CharBundle bundle : bundles) {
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

	/**
	 * The indicator counts stories within the story's own bundle. Example: the second of three
	 * stories gives count 3 and item 1. A story without a bundle leaves the indicator unchanged.
	 */
	private void updatePageIndicator(CharStory story) {
		CharBundle bundle = getBundle(story);
		if (bundle != null) {
			mStoriesIndicator.setCount(bundle.getStories().size());
			mStoriesIndicator.setCurrentItem(bundle.getStories().indexOf(story));
		}
	}
}
