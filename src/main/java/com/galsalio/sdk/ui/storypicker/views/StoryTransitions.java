/*
 * Holds, for one story at one carousel page, the image transitions that move it between the centre
 * and side positions as the pager scrolls. Animated stories get background and first-frame
 * transitions, and other stories only the story image. The carousel draws these fields directly
 * and calls matches to decide whether this entry is the centred, resting one that should show
 * sprite frames.
 */
package com.galsalio.sdk.ui.storypicker.views;

import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.models.StoryCharAnimation;
import com.galsalio.sdk.ui.pager.ImageCanvasTransition;
import com.galsalio.sdk.ui.pager.cache.BitmapPagerCache;

public class StoryTransitions {
    private int storyId;
    private int page;
    private StoryCarouselView.AnimationPositions pos;
    private StoryCharAnimation animationData;

    public ImageCanvasTransition leftTransition;
    public ImageCanvasTransition rightTransition;
    public ImageCanvasTransition firstFrameLeft;
    public ImageCanvasTransition firstFrameRight;

    public StoryTransitions(BitmapPagerCache cache, CharStory story, int page, boolean animationEnabled, StoryCarouselView.AnimationPositions pos, boolean enableScaling) {
        this.pos = pos;
        this.page = page;
        this.storyId = story.getId();
        animationData = story.getAnimation();

        // Animation images are used only when the story has an animation and animation is enabled;
        // otherwise firstFrameLeft stays null, which hasAnimation reports as false.
        if (story.hasAnimation() && animationEnabled) {
            leftTransition = makeLeft(cache, animationData.getBackgroundUrl(), page);
            rightTransition = makeRight(cache, animationData.getBackgroundUrl(), page);
            firstFrameLeft = makeLeft(cache, animationData.getFirstFrameUrl(), page);
            firstFrameRight = makeRight(cache, animationData.getFirstFrameUrl(), page);
            if(enableScaling){
                firstFrameLeft.setScaling(true, 0, 0, true);
                firstFrameRight.setScaling(true,0,0,true);
            }
        } else {
            leftTransition = makeLeft(cache, story.storyImage, page);
            rightTransition = makeRight(cache, story.storyImage, page);
        }

        if(enableScaling){
            leftTransition.setScaling(true, 0, 0, true);
            rightTransition.setScaling(true,0,0,true);
        }
    }

    private ImageCanvasTransition makeLeft(BitmapPagerCache cache, String bitmapUrl, int page) {
        // The left transition covers the range page to page + 1.3 and pairs centre-to-left
        // rectangles with alpha 1 to 0.2. For page 2 the range is 2 to 3.3.
        ImageCanvasTransition l = new ImageCanvasTransition(cache, bitmapUrl, page, page + 1.3f);
        l.setRect(pos.centrePos, pos.leftPos);
        l.setAlpha(1f, .2f);
        return l;
    }

    private ImageCanvasTransition makeRight(BitmapPagerCache cache, String bitmapUrl, int page) {
        // The right transition mirrors the left one over page - 1.3 to page, pairing
        // right-to-centre rectangles with alpha 0.2 to 1.
        ImageCanvasTransition l = new ImageCanvasTransition(cache, bitmapUrl, page - 1.3f, page);
        l.setRect(pos.rightPos, pos.centrePos);
        l.setAlpha(.2f, 1f);
        l.setRangeInclusive(false, false);
        return l;
    }

    public boolean matches(StoryCharAnimation anim, int page, float offset) {
        // The animation is compared by reference, so only the exact instance handed to the
        // carousel matches, and the offset must be exactly 0. A clone at page ±size matches only
        // when the pager itself sits on that page.
        return anim != null && anim == animationData && offset == 0 && page == this.page;
    }

    public boolean hasAnimation() {
        return firstFrameLeft != null;
    }
}
