/*
 * Fetches a bundle's inactive and active icons through GalsalioCacheManager and merges them into
 * one StateListDrawable. Each image callback fills the slot whose URL it matches. Once both slots
 * hold bitmaps, the drawable is built and handed to the listener. cancel makes later callbacks
 * no-ops.
 */
package com.galsalio.sdk.tasks;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;

import com.galsalio.sdk.cache.GalsalioCacheManager;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.models.CharBundle;

/*
 * helper that loads images for both active/inactive states
 */
public class BundleBitmapLoader  implements GalsalioCacheManager.EasyImageListener
{
	private final static String TAG="BundleBitmapLoader";


	public interface BundlesBitmapLoadListener
	{
		void onBundleBitmapsLoaded(CharBundle bundle,StateListDrawable drawable);
	}
	


	private Bitmap mInactiveImage;
	private Bitmap mActiveImage;
	private CharBundle mBundle;
	private BundlesBitmapLoadListener mListener;
	private Resources mResources;

	private boolean isLoading =false;
	private boolean isCancelled=false;


	public BundleBitmapLoader(
			Resources resources,
			BundlesBitmapLoadListener listener,
			CharBundle b
			) 
	{
		// The bundle itself is not checked, though load and onImageLoaded dereference it.
		if (resources==null || listener==null )
			throw new IllegalArgumentException("arguments cant be null!");

		mResources = resources;
		mListener =  listener;
		mBundle = b;
	}

	
	
	/**
	 * Requests both icons, once if they share a URL. Completion needs both slots filled, in either order. A second load throws
	 * until this one finishes or is cancelled.
	 */
	public void load()
	{
		if (isLoading)
			throw new IllegalStateException("can only load one bundle at a time");
		
		isLoading=true;
		// Slots are cleared so that images from an earlier run cannot count toward this one.
		mActiveImage=null; mInactiveImage=null;
		isCancelled=false;
		
		Log.d(TAG,"loadBitmap: load bitmap for bundle " + mBundle.getId());
		GalsalioCacheManager.loadImage(mBundle.iconInactive, this);
		if (mBundle.iconActive == null || !mBundle.iconActive.equals(mBundle.iconInactive))
			GalsalioCacheManager.loadImage(mBundle.iconActive, this);
	}
	
	// all done now
	private void onDoneLoading()
	{
		if (!isCancelled) 
		{
			StateListDrawable states = new StateListDrawable();
			BitmapDrawable drawable = new BitmapDrawable(mResources, mActiveImage);
			// The active bitmap is shown for pressed, selected, checked and focused states.
			states.addState(new int[] {android.R.attr.state_pressed}, drawable);
			states.addState(new int[] {android.R.attr.state_selected}, drawable);
			states.addState(new int[] {android.R.attr.state_checked}, drawable);
			states.addState(new int[] {android.R.attr.state_focused}, drawable);
			BitmapDrawable indrawable = new BitmapDrawable(mResources, mInactiveImage);
			// The empty state set matches every state, and StateListDrawable takes the first
			// match, so the inactive fallback must be added after the active entries.
			states.addState(new int[] {}, indrawable);


			mInactiveImage=null; mActiveImage=null;
			// Flags are reset before the callback, so the listener may start another load from
			// inside it.
			isLoading=false;
			mListener.onBundleBitmapsLoaded(mBundle, states);
		}
	}
	

	public void cancel() 
	{
		// The bundle is nulled too, so getBundle returns null after a cancel.
		mInactiveImage=null; mActiveImage=null;
		mBundle=null; mResources=null;
		
		isCancelled=true;
		isLoading=false;
		
		// todo cancel jobs
	}

	
	@Override
	public void onImageLoaded(String url, Bitmap bitmap) 
	{
		// Checked first, because after cancel mBundle is null and the URL comparisons below would
		// fail.
		if (isCancelled)
			return;
		
		if (url==null)
			return;
		
		// Both checks can match one URL: when both icons share it, one callback fills both slots
		// and completes.
		if (url.equals(mBundle.iconInactive))
			mInactiveImage=bitmap;
		
		if (url.equals(mBundle.iconActive))
			mActiveImage=bitmap;
		
		// Example: the active URL arrives and fills mActiveImage, the inactive URL arrives next
		// and fills mInactiveImage, and only then is the drawable built. A null bitmap leaves its
		// slot empty, so completion keeps waiting.
		if (mActiveImage!=null && mInactiveImage!=null)
			onDoneLoading();
	}

	
	public CharBundle getBundle() {
		return mBundle;
	}


}
