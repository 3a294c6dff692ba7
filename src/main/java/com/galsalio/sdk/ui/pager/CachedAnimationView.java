/*
 * An ImageView that loops a timed sequence of cached bitmaps. init stores the cache and page range
 * and resets the timeline. Each addBitmap asks the cache to hold that bitmap for the page range
 * and appends it at the current end of the timeline, so init must run first. show starts an
 * endlessly repeating animation as long as all durations summed and swaps the image whenever a
 * frame start is crossed; hide stops it and clears the image.
 */
package com.galsalio.sdk.ui.pager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.galsalio.sdk.ui.pager.cache.BitmapPagerCache;

import java.util.ArrayList;
import java.util.List;

public class CachedAnimationView extends ImageView  {
	private BitmapPagerCache cache;
	private float startPage;
	private float endPage;
	private Animation animation;
	private int totalTime;
	/**
	 * Guards show and hide, so repeated calls do nothing.
	 */
	private boolean isShown = false;

	/**
	 * Entries in ascending start-time order, since each one starts at the running total.
	 */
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
			setVisibility(View.VISIBLE);
			
			animation = new BitmapAnimation();
			// totalTime is read here, so bitmaps added after show do not lengthen the running
			// animation.
			animation.setDuration(totalTime);
			animation.setRepeatCount(Animation.INFINITE);
			setAnimation(animation);
			animation.start();
		}
	}

	public void hide() {
		if (isShown) {
			isShown = false;
			setVisibility(View.INVISIBLE);
			clearAnimation();
			setImageBitmap(null);
			animation = null;
		}
	}

	private class BitmapAnimation extends Animation {
		/**
		 * Id 0 stands for no image; getBitmapAtTime returns 0 when no entry has started.
		 */
		int curBitmapId = 0;
		
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// interpolatedTime runs 0 to 1 each cycle; with totalTime 300, a value of 0.5 maps to
			// 150 ms.
			int bitmapId = getBitmapAtTime(Math.round(totalTime * interpolatedTime));
			// The image is only replaced when the frame actually changes.
			if (bitmapId != curBitmapId) {
				curBitmapId = bitmapId;
				if (bitmapId == 0) {
					setImageBitmap(null);
				} else {
					setImageBitmap(cache.getBitmap(bitmapId));
				}
			}
		}
	}
	
	public void init(BitmapPagerCache cache, float startPage, float endPage) {
		this.cache = cache;
		this.startPage = startPage;
		this.endPage = endPage;
		totalTime = 0;
		bitmaps = new ArrayList<BitmapItem>();
		
		setScaleType(ImageView.ScaleType.FIT_CENTER);
	}
	
	public void addBitmap(int bitmapId, int durationMillis) {
		// Durations 100 then 200 give entries at 0 and 100, with a total of 300.
		bitmaps.add(new BitmapItem(totalTime, bitmapId));
		cache.cacheBitmap(bitmapId, startPage, endPage);
		totalTime += durationMillis;
	}
	
	/**
	 * Returns the last entry starting at or before timeMillis; entries at 0 (id 5) and 100 (id 7)
	 * give 7 at 150 and 5 at 99. Stopping at the first later entry relies on the sorted order.
	 */
	protected int getBitmapAtTime(int timeMillis) {
		int id = 0;
		for(BitmapItem bitmap : bitmaps) {
			if (bitmap.timeMillis > timeMillis)
				break;

			id = bitmap.bitmapId;
		}
		
		return id;
	}
	
	// a cached bitmap id and the time at which it starts showing
	private static class BitmapItem {
		public int timeMillis;
		public int bitmapId;

		public BitmapItem(int timeMillis, int bitmapId) {
			this.timeMillis = timeMillis;
			this.bitmapId = bitmapId;
		}
	}
}
