/*
 * Plays a looping frame animation whose frames come from drawable resources or remote image URLs.
 * Frames are collected by addFrame; load hands every URL to a MultipleImageLoader, which requests
 * each distinct URL through the cache manager and calls onAllImagesLoaded once the last bitmap
 * arrives. That method builds an AnimationDrawable in addFrame order, shows it and starts it if
 * start was called earlier. The loader field being non-null means loading is in progress, and the
 * animation field being non-null means the animation is ready.
 */
package com.galsalio.sdk.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.galsalio.sdk.cache.GalsalioCacheManager;
import com.galsalio.sdk.logging.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkAnimationView extends ImageView {

	private static final String TAG = "NetworkAnimationView";
	/**
	 * Pending frames in the order added; cleared once the animation is built.
	 */
	private List<AnimationFrame> frames = new ArrayList<>();
	/**
	 * Remembers a start request so the animation can begin when loading finishes.
	 */
	private boolean isStarted = false;
	private AnimationDrawable animation;
	private MultipleImageLoader loader;

	public NetworkAnimationView(Context context) {
		super(context);
	}

	public NetworkAnimationView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NetworkAnimationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Shown until onAllImagesLoaded replaces it with the animation.
	 */
	public void setPlaceHolder(Drawable placeholder) {
		setImageDrawable(placeholder);
	}

	public void addFrame(int resource, int duration) {
		frames.add(new AnimationFrame(resource, duration));
	}

	public void addFrame(String url, int duration) {
		frames.add(new AnimationFrame(url, duration));
	}

	public void load() {
		Log.d(TAG, "load");
		// The field is assigned before loader.load(), because with no URL frames load() calls
		// onAllImagesLoaded at once, and that call clears the field.
		loader = new MultipleImageLoader(GalsalioCacheManager.getInstance());
		for (AnimationFrame frame : frames) {
			if (frame.hasUrl()) loader.queueImage(frame.url);
		}
		loader.load();
	}

	public void start() {
		Log.d(TAG, "start  loaded?="+isLoaded());
		isStarted = true;
		// When ready, the animation starts; while loading, the flag alone makes onAllImagesLoaded
		// start it; otherwise loading is started first.
		if (isLoaded()) {
			doStart();
		} else if (!isLoading()) { load(); }
	}

	/**
	 * The loader is non-null only between load and the arrival of the last image or a failed load.
	 */
	public boolean isLoading() {
		return loader != null;
	}

	public boolean isLoaded() {
		return animation != null;
	}

	private void doStart() {
		// Use a handler/post in order to start the image animation when it is actually drawn
		post(new Runnable() {
			@Override
			public void run() {
				animation.start();
			}
		});
	}

	private void onAllImagesLoaded(Map<String, Bitmap> bitmaps) {
		Log.d(TAG, "onAllImagesLoaded x - start?="+isStarted);

		animation = new AnimationDrawable();
		Bitmap bitmap;
		Drawable drawable;
		for (AnimationFrame frame : frames) {
			if (frame.hasUrl()) {
				// Bitmaps are looked up by URL, so frames that repeat a URL share one bitmap.
				bitmap = bitmaps.get(frame.url);
				drawable = new BitmapDrawable(getResources(), bitmap);
			} else if (frame.resourceId > 0) {
				drawable = getResources().getDrawable(frame.resourceId);
			} else {
				continue;
			}
			animation.addFrame(drawable, frame.duration);
		}
		animation.setOneShot(false);
		setImageDrawable(animation);

		// Frames added after this are used only by a later explicit load().
		frames.clear();
		loader = null;
		if (isStarted) doStart();
	}

	/**
	 * Class for storing either url or resource ID of images
	 */
	private static class AnimationFrame {
		public String url;
		public int resourceId;
		public int duration;

		public AnimationFrame(String url, int duration) {
			this.url = url;
			this.duration = duration;
		}

		public AnimationFrame(int resourceId, int duration) {
			this.resourceId = resourceId;
			this.duration = duration;
		}

		/**
		 * URL frames leave resourceId at 0; resource frames leave url null.
		 */
		public boolean hasUrl() {
			return url != null;
		}
	}

	/**
	 * Simple helper class for loading multiple remote images
	 */
	private class MultipleImageLoader implements ImageLoader.ImageListener {

		private GalsalioCacheManager cache;
		private List<String> queuedUrls = new ArrayList<>();
		private List<String> loadingUrls = new ArrayList<>();
		private Map<String, Bitmap> bitmaps;

		public MultipleImageLoader(GalsalioCacheManager cache) {
			this.cache = cache;
			bitmaps = new HashMap<>();
		}

		public void queueImage(String imageUrl) {
			// A URL already loaded, loading or queued is not requested twice.
			if (!bitmaps.containsKey(imageUrl) && !loadingUrls.contains(imageUrl) && !queuedUrls.contains(imageUrl)) {
				queuedUrls.add(imageUrl);
			}
		}

		public void load() {
			if (queuedUrls.size() == 0)  // All images are already loaded, just force a callback
				onAllImagesLoaded(bitmaps);
			// Every URL is marked as loading before any request goes out, so an answer that
			// arrives during the request loop cannot empty loadingUrls and end loading early.
			for (String url : queuedUrls) {
				loadingUrls.add(url);
			}
			for (String url : queuedUrls) {
				cache.getRemoteImage(url, this);
			}
			queuedUrls.clear();
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			// TODO handle bad loads
			Log.w(TAG, "MIL onErrorResponse");
			// Only the current loader clears the field; frames are kept, so a later start()
			// retries through load().
			if (loader == this) loader = null;
		}

		@Override
		public void onResponse(ImageLoader.ImageContainer response, boolean immediate) {
			// Responses without a bitmap do not count toward completion.
			if (response.getBitmap() == null) return;
			String url = response.getRequestUrl();
			loadingUrls.remove(url);
			bitmaps.put(url, response.getBitmap());
			// Completion fires when the last outstanding URL arrives.
			if (loadingUrls.size() == 0)  // All images have been loaded
				onAllImagesLoaded(bitmaps);
		}

	}

}
