/*
 * Holds the image transitions for one story on one pager page. Background images move from the
 * centre slot to the left slot and from the right slot to the centre, fading between alpha 1.0 and
 * 0.2. When the story has an animation and animations are enabled, matching first-frame overlays
 * are added. StoryCarouselView draws these every frame and uses matches to pick the single page
 * where sprites play.
 */
package com.galsalio.sdk.ui.carousel.defaultCarousel.views;

import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.models.StoryCharAnimation;
import com.galsalio.sdk.ui.pager.ImageCanvasTransition;
import com.galsalio.sdk.ui.pager.cache.BitmapPagerCache;

public class StoryTransitions {
	private StoryCarouselView.AnimationPositions pos;
	private int page;
	private StoryCharAnimation animationData;
	private int storyId;

	public ImageCanvasTransition leftTransition, rightTransition;
	public ImageCanvasTransition firstFrameLeft, firstFrameRight;

	public StoryTransitions(BitmapPagerCache cache, CharStory story, int page,
			boolean animationEnabled, StoryCarouselView.AnimationPositions pos, boolean enableScaling) {

		this.pos = pos;
		this.page = page;
		this.storyId = story.getId();
		this.animationData = story.getAnimation();

		// When this branch is skipped, the first-frame fields stay null, and hasAnimation tests
		// exactly that.
		if (story.hasAnimation() && animationEnabled) {
			leftTransition = makeLeft(cache, animationData.getBackgroundUrl(), page);
			rightTransition = makeRight(cache, animationData.getBackgroundUrl(), page);
			firstFrameLeft = makeLeft(cache, animationData.getFirstFrameUrl(), page);
			firstFrameRight = makeRight(cache, animationData.getFirstFrameUrl(), page);

			if (enableScaling) {
				firstFrameLeft.setScaling(true, 0, 0, true);
				firstFrameRight.setScaling(true, 0, 0, true);
			}

		} else {
			leftTransition = makeLeft(cache, story.storyImage, page);
			rightTransition = makeRight(cache, story.storyImage, page);
		}

		// Scaling is applied after the branch so both background transitions get it, whichever
		// image source was chosen.
		if (enableScaling) {
			leftTransition.setScaling(true, 0, 0, true);
			rightTransition.setScaling(true, 0, 0, true);
		}
	}

	/*
	 * transition from Center position to LEFT position
	 */
	private ImageCanvasTransition makeLeft(BitmapPagerCache cache,
			String url, int page) {
		ImageCanvasTransition iat = new ImageCanvasTransition(cache, url, page,
				page + 1.3f);
		iat.setRect(pos.centrePos, pos.leftPos);
		iat.setAlpha(1.0f, 0.2f);
		return iat;
	}

	/*
	 * transition from RIGHT position to Centre position, with both range ends
	 * exclusive
	 */
	private ImageCanvasTransition makeRight(BitmapPagerCache cache,
			String url, int page) {
		ImageCanvasTransition iat = new ImageCanvasTransition(cache, url,
				page - 1.3f, page);
		iat.setRect(pos.rightPos, pos.centrePos);
		iat.setAlpha(0.2f, 1.0f);
		iat.setRangeInclusive(false, false);
		return iat;
	}

	/*
	 * Here, we check if the given animation is this story's animation and if
	 * that story is fully centered ( i.e. the offset == 0.0 )
	 */
	public boolean matches(StoryCharAnimation anim, int page, float offset) {
		// The check compares by reference, so it is true only for the same object handed to
		// setAnimationSprites. The wrap-around copies share that object but fail the page check
		// unless the pager reports their page number.
		return (anim != null && anim == this.animationData
				&& offset == 0.0f && page == this.page);
	}

	public boolean hasAnimation() {
		return (this.firstFrameLeft != null);
	}
}
