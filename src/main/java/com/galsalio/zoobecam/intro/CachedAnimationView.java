/*
 * Plays a looping frame animation in an ImageView, taking each frame's bitmap from a shared
 * BitmapPagerCache. init sets the cache and page range and must run before addBitmap, which
 * appends frames and registers them with the cache. show then starts a BitmapAnimation whose
 * duration is the summed frame time.
 */
package com.galsalio.zoobecam.intro;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class CachedAnimationView extends ImageView {

	private BitmapPagerCache cache;
	private Animation animation;

	private int totalTime;
	private boolean isShown = false;
	private float startPage;
	private float endPage;
	
	private List<BitmapItem> bitmaps;
	
    public CachedAnimationView(Context context) {
    	super(context);
    }

	public CachedAnimationView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CachedAnimationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void show() {
		if (!isShown) {
			isShown = true;
			this.setVisibility(View.VISIBLE);
			
			animation = new BitmapAnimation();
			// Duration is totalTime as it stands now, so frames added after show are not covered.
			animation.setDuration(totalTime);
			animation.setRepeatCount(Animation.INFINITE);
			this.setAnimation(animation);
			animation.start();
		}
	}

	public void hide() {
		if (isShown) {
			isShown = false;
			this.setVisibility(View.INVISIBLE);
			this.clearAnimation();
			this.setImageBitmap(null);
			animation = null;
		}
	}
	
	public void init(BitmapPagerCache bitmapCache, float startPg, float endPg) {
		cache = bitmapCache;
		startPage = startPg;
		endPage = endPg;
		totalTime = 0;
		bitmaps = new ArrayList<CachedAnimationView.BitmapItem>();
		this.setScaleType(ImageView.ScaleType.FIT_CENTER);
	}
	
	public void addBitmap(int androidId, int duration) {
		// Each frame starts where the earlier ones end: durations 100 and 200 give start times 0
		// and 100 and a totalTime of 300.
		bitmaps.add(new BitmapItem(totalTime, androidId));
		cache.cacheBitmap(androidId, startPage, endPage);
		
		totalTime += duration;
	}
    
	/**
	 * Returns the last frame whose start time is at or before time, or 0 when there are no frames.
	 */
	protected int getBitmapAtTime(int time) {
		int ret = 0;
		for (BitmapItem bi : bitmaps) {
			if (bi.timeMillis > time)
				break;
			
			ret = bi.bitmapId;
		}
		
		return ret;
	}
	
	private static class BitmapItem {
		public int timeMillis;
		public int bitmapId;
		
		public BitmapItem(int time, int bmpId) {
			timeMillis = time;
			bitmapId = bmpId;
		}
	}
    
	private class BitmapAnimation extends Animation {

    	int curBitmapId = 0;
    	
		@Override
		protected void applyTransformation (float interpolatedTime, Transformation t) {
			// Maps animation progress to milliseconds: 0.5 of 300 is 150, which picks the frame
			// starting at 100.
			int newBitmapId = getBitmapAtTime(Math.round(totalTime * interpolatedTime));
			if (newBitmapId != curBitmapId) {
		    	// Updated only once the cache returns a bitmap, so a frame that is not loaded yet
		    	// is set as soon as it finishes loading.
		    	if (newBitmapId == 0) {
		    		curBitmapId = newBitmapId;
		    		setImageBitmap(null);
		    	}
		    	else {
		    		Bitmap bmp = cache.getBitmap(newBitmapId);
		    		if (bmp != null) {
		    			curBitmapId = newBitmapId;
		    			setImageBitmap(bmp);
		    		}
		    	}
			}
		}
    }
}
