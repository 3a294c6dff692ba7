/*
 * Loads the active and inactive images of many bundles at once, with one BundleBitmapLoader per
 * bundle. Each finished bundle is passed to the listener as a StateListDrawable and its loader is
 * dropped from the list. When the list becomes empty the listener hears that the whole bar can be
 * drawn. A second load is refused until that point or until cancel. Methods are synchronized
 * because image callbacks may arrive on other threads.
 */
package com.galsalio.sdk.tasks;

import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;

import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.models.CharBundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/*
 * this helps load multiple bundle images (active and inactive)
 */

public class BundleBarLoader implements BundleBitmapLoader.BundlesBitmapLoadListener {

	
	private final static String TAG="Galsalio.BundleBarLoader";
	
	
	public interface BarLoaderListener
	{
		void onBundleBitmapsReady(CharBundle bundle, StateListDrawable drawable);
		void onBarReadyToBeDrawn();
	}
	
	

	
	  private List<BundleBitmapLoader> loaders = new ArrayList<BundleBitmapLoader>();
	  private boolean isLoading=false;
	  private BarLoaderListener mListener;
	  private Resources mResources;


	  public BundleBarLoader(Resources resources,BundleBarLoader.BarLoaderListener listener) {
		  mResources = resources;
		  mListener = listener;

		  Log.d(TAG, "constructor  resources=" + (mResources != null));
	  }



	  public synchronized void load(List<CharBundle> bundles){


		  // The guard is reset only when the last loader finishes or on cancel. With an empty list
		  // nothing ever finishes, so that needs a cancel before the next load.
		  if (isLoading)
			  throw new IllegalStateException("can only be executed once");
			  
		  isLoading=true;


		  Log.d(TAG, "load - loading bitmaps for "+bundles.size()+" bundles " +
						  " resources=" + (mResources != null));
		  
		  // If mResources is null, the first BundleBitmapLoader constructor throws here, after
		  // isLoading was already set.
		  loaders = new ArrayList<BundleBitmapLoader>();
		  
		  for (CharBundle b : bundles)
				  loaders.add(
						  new BundleBitmapLoader(mResources, this, b)
				  );

		  
		  // iterate over a copy, since onBundleBitmapsLoaded
		  // removes finished loaders from the list
		  List<BundleBitmapLoader> temporary = new ArrayList<BundleBitmapLoader>(loaders);
		  
		  // A cached image may complete inside job.load() on the same thread; the monitor is
		  // reentrant, so the callback runs at once and shrinks loaders.
		  for (BundleBitmapLoader job : temporary)
		  {
			  Log.d(TAG,"load - bundle "+job.getBundle().getId());
			  job.load();
		  }
		  
	  }


	  @Override
	  public synchronized void onBundleBitmapsLoaded(CharBundle bundle,
			  StateListDrawable drawable) 
	  {
		  
		  Log.d(TAG,"onBitmapLoaded for bundel "+bundle.getId());
		  
		  	mListener.onBundleBitmapsReady(bundle,drawable);
		  
		  	// remove loader
		  	BundleBitmapLoader loader = getLoader(bundle);
			if (loader!=null)
				loaders.remove(loader);
			 
			
		  	// if that was the last one ..
			if (loaders.size()==0)
			{
				isLoading=false;
				
				if (mListener!=null)
					mListener.onBarReadyToBeDrawn();
			}
	  }


	  // returns null if not found
	  private BundleBitmapLoader getLoader(CharBundle bundle)
	  {
		  	for (BundleBitmapLoader l : loaders)
				if (l.getBundle()==bundle)
					return l;
		  
			return null;
	  }

	  public synchronized void cancel() 
	  {
		Log.d(TAG, "cancel");
		
		
		// Each loader stops reacting to images, and clearing the list means late callbacks find no
		// loader and leave the size at 0.
		for (BundleBitmapLoader t : loaders)
			t.cancel();
		loaders.clear();
		
	
		isLoading=false;
	  }


}
