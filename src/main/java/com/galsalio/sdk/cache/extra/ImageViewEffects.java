package com.galsalio.sdk.cache.extra;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.galsalio.sdk.cache.effects.IBitmapEffect;

/**
 * Handle applying effects in a separate threads
 *
 */
public class ImageViewEffects {

	private static final String TAG_FX = "ExtendImageView.Effects";

	private ImageView imageView;
	
	private Bitmap originalBitmap;
	private Bitmap effectBitmap;
	private IBitmapEffect selectedEffect;
	private BitmapEffectsTask effectTask;
	
	/**
	 * Static, so it applies to every instance. When true, the result is kept so reselecting an
	 * equal effect skips recomputation.
	 */
	private static boolean cacheEffect = true;
	
	private final String TAG = "ImageViewEffects";

	private boolean isEffectApplied = false;
	private boolean isEffectRemoved = false;
	
	public ImageViewEffects(ImageView imageView) {
		this.imageView = imageView;
	}
	
	/**
     * Set the view's effect. All what matters is that given effect has to equal the previously
     * set/applied effect. (uses effect.equals() method)
     * @param bitmap the original bitmap (without any effects)
     * @param effect the actual effect to apply
     */
	public void setEffect(Bitmap bitmap, IBitmapEffect effect) {
		
		// Nothing to do when no effect is requested and none is active.
		if(effect==null&&selectedEffect==null) return;
		
		setOriginalBitmap(bitmap);
		try {
			setEffect(effect);
		} catch (Exception e) {
			Log.d(TAG, String.valueOf(e.getMessage()));
		}
	}

	private void setOriginalBitmap(Bitmap bitmap) {
		
		// A recycled original is dropped, so even the same instance counts as new and clears the
		// cached result.
		if(originalBitmap!=null&& originalBitmap.isRecycled()) originalBitmap = null;
		
		if(bitmap!=originalBitmap) {
			originalBitmap = bitmap;			
			clearEffectBitmap();
		}
	}
	
	private void setEffect(IBitmapEffect effect) {
		
		if(effectBitmap != null && effectBitmap.isRecycled()) {
			// cleanup
			clearEffectBitmap();
		}
		
		Log_FX(String.format("setEffect - effect=%b selected=%b equal=%b effectbitmap=%b applied=%b", effect!=null,selectedEffect!=null,(effect!=null&&effect.equals(selectedEffect)),effectBitmap==null?false:true,isEffectApplied));
		
		isEffectRemoved = false;
		// An equal effect with a cached result reuses it. It is only set on the view again if it
		// is not showing.
		if(effect==null) removeEffect();
		else if(effect.equals(selectedEffect) && effectBitmap != null) {
			// just change the bitmap, no need to create
			if(!isEffectApplied) {
				restoreCachedEffect();
			}
		} else {
			clearEffectBitmap();
			applyEffect(originalBitmap, effect);
		}
		
	}

	/**
	 * Apply the current effect to the newly set bitmap. 
	 * @param bitmap
	 */
	public void onBitmapChanged(Bitmap bitmap) {
		
		// Bitmaps the helper already knows as source or result are ignored, so its own
		// setImageBitmap calls do not start another pass.
		if(bitmap!=null && (bitmap==originalBitmap || bitmap==effectBitmap)) {
			Log_FX("Same bitmap, skipping");
			return;
		}
		// A removed effect stays removed on the new bitmap.
		setEffect(bitmap, isEffectRemoved ? null : selectedEffect);
	}
	
	private void Log_FX(String txt) {
		Log.d(TAG_FX, txt);
	}

	/**
	 * Start applying the effect to the bitmap in a background task
	 * @param bitmap the source bitmap
	 * @param effect the effect to apply
	 */
	private void applyEffect(Bitmap bitmap, IBitmapEffect effect) {
		
		// Recorded even when the bitmap is unusable, so a later onBitmapChanged applies it.
		selectedEffect = effect;
		
		if(bitmap==null || bitmap.isRecycled()) {
			Log.w(TAG_FX, "doSetEffect bitmap is recycled");
			originalBitmap = null;
			return;
		}
		
		clearEffectBitmap();
		
		Bitmap destBitmap;
		try {
			// On OutOfMemoryError, source and destination become the same bitmap.
			destBitmap = effect.createDestinationBitmap(originalBitmap);
			Log_FX("applyEffect creating effect in separate thread");
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			// no memory for a separate bitmap, apply the effect on the source itself
			destBitmap = bitmap;
		}
		
		try {
			effectTask = new BitmapEffectsTask(effect);
			effectTask.execute(originalBitmap, destBitmap);
		} catch (Exception e) {}
	}
	
	private class BitmapEffectsTask extends AsyncTask<Bitmap, Void, Bitmap> {

		private IBitmapEffect effect;
		
		public BitmapEffectsTask(IBitmapEffect effect) {
			this.effect = effect;
		}
		
		@Override
		protected Bitmap doInBackground(Bitmap... params) {
			
			Bitmap applied = null;
			try {
				// Any exception yields null, and onPostExecute then leaves the view unchanged.
				effect.applyEffect(params[0],params[1]);
				applied = params[1];
				
			} catch (Exception e) {}
			return applied;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			
			if(result!=null) {
				onEffectApplied(result, effect);
			}
		}
		
	}

	/**
	 * update the view
	 * @param bitmap the effect applied bitmap
	 * @param effect the effect used. we use that as a comparator to know if bitmap changes (so we need to re-apply the effect)
	 */
	private void onEffectApplied(Bitmap bitmap, IBitmapEffect effect) {
		
		Log_FX("onEffectApplied - "+bitmap.getWidth()+" / "+bitmap.getHeight());
		
		effectTask = null;
		isEffectApplied = true;
			
		if(cacheEffect) effectBitmap = bitmap;
		imageView.setImageBitmap(bitmap);
		
	}
		
	private void restoreCachedEffect() {
		imageView.setImageBitmap(effectBitmap);
		isEffectApplied  = true;
	}
	
	private void clearEffectBitmap() {
		
		Log_FX("clearEffectBitmap");
		effectBitmap = null;					
		cancelApplyEffect();
		isEffectApplied = false;
	}

	public void removeEffect() {
		Log_FX("removeEffect");
		cancelApplyEffect();
		// selectedEffect is kept, so reselecting it can reuse the cached result.
		isEffectRemoved = true;
		
		// Without an original bitmap the view keeps whatever it shows.
		if(originalBitmap!=null) {
			Log_FX("removeEffect - setting original bitmap");
			imageView.setImageBitmap(originalBitmap);			
		}
		
		isEffectApplied = false;
	}

	private void cancelApplyEffect() {
		if(effectTask!=null) {
			Log.w(TAG_FX, "cancelling effect");
			// cancel(false) lets doInBackground finish, but AsyncTask skips onPostExecute after
			// cancel, so a stale result is never shown.
			effectTask.cancel(false);
			effectTask = null;
		}
		isEffectApplied = false;
	}

}
