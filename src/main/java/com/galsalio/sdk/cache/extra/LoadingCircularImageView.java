/*
 * Stacks an image view, a progress bar and a reload icon in one RelativeLayout and switches
 * between them as an image loads. Every setImageUri overload records the listener, clears the
 * loaded flag, shows the progress bar and hands the URI to the inner view. This class is that
 * inner view's callback, so each load result comes back through onImageLoaded or onImageLoadError.
 * Those hide the progress bar and pass the result on to mListener. On failure a reload icon can
 * appear, and a click on it runs the same URL again through onReload.
 */
package com.galsalio.sdk.cache.extra;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.ImageLoader;
import com.galsalio.sdk.cache.extra.ImageConstants.IImgLoadCallback;
import com.galsalio.sdk.logging.DefaultLogger;

/**
 * Circular image view with a loading indicator and a reload icon
 *
 */
public class LoadingCircularImageView extends RelativeLayout implements IImgLoadCallback {
	
	private static final String TAG = DefaultLogger.makeLogTag(LoadingCircularImageView.class);

	public ExtendedCircularImageView mImageView;
	private ProgressBar mProgressBar;
	private ImageView mReloadIconView;
	private int reloadIconResId = 0;
	
	/**
	 * Shared by every instance. It is only read in onImageLoadError, when no icon was set for this
	 * instance, and is then copied into reloadIconResId.
	 */
	public static int defaultReloadResId = 0;
	
	private IImgLoadCallback mListener;
	/**
	 * True after a successful load or setImageResource. False after clearImage and at the start of
	 * each setImageUri call.
	 */
	private boolean loaded = false;
	
	public LoadingCircularImageView(Context context) {
		this(context, null);
	}
	public LoadingCircularImageView(Context context, AttributeSet attrSet) {
		this(context, attrSet, 0);
	}
	
	public LoadingCircularImageView(Context context, AttributeSet attrSet,
			int defStyle) {
		super(context, attrSet, defStyle);
		
		mImageView = new ExtendedCircularImageView(context, attrSet, defStyle);
		mProgressBar = new ProgressBar(context, attrSet);
		mReloadIconView = new ImageView(context, attrSet, defStyle);
				
		mImageView.setId(100);
		mProgressBar.setId(200);
		
		// RelativeLayout.LayoutParams sizes are in pixels, so the progress bar and the reload icon
		// are a fixed 72x72 square centred in this layout.
		LayoutParams layoutParam = new RelativeLayout.LayoutParams(72, 72);		
		layoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		DefaultLogger.d("LoadingImageView", layoutParam.debug("start onLayout ")+"  rules="+layoutParam.getRules());
		
		addView(mProgressBar, layoutParam);
		
		layoutParam = new RelativeLayout.LayoutParams(72, 72);
		layoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);		
		addView(mReloadIconView, layoutParam);
		mReloadIconView.setVisibility(View.INVISIBLE);
		
		// The image view takes its size from the same XML attributes. If there are no attributes,
		// or either size is 0, it falls back to filling the parent.
		layoutParam = attrSet != null ? new RelativeLayout.LayoutParams(getContext(), attrSet) : null;
		
		if(layoutParam==null || layoutParam.width==0 || layoutParam.height==0) {
			layoutParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
		// The image view is added last, so it is drawn above the progress bar and the reload icon.
		addView(mImageView, layoutParam);
		
		mImageView.setCallbacks(this);
		
		// Failures are shown through the reload icon in onImageLoadError, not through an error
		// image on the inner view.
		mImageView.setErrorImageResId(0);
		
		setGravity(Gravity.CENTER);
	}
	
	/**
	 * This sets loaded to true without telling mListener.
	 */
	public void setImageResource(int resId) {
		
		if(mProgressBar!=null) mProgressBar.setVisibility(View.GONE);
		
		mImageView.setImageResource(resId);
		loaded = true;
	}
	
	public void clearImage() {
		if(mProgressBar!=null) mProgressBar.setVisibility(View.GONE);
		if(mReloadIconView!=null) mReloadIconView.setVisibility(View.GONE);
		loaded = false;
		mImageView.clearImage();		
	}
	
	
	public void setImageUrl(String uri) {
		setImageUri(uri, false);
	}
	
	public void setImageUrl(String uri, boolean useTempCache) {
		setImageUri(uri, useTempCache);
	}
	
	public void setImageUri(String uri, boolean useTempCache) {
		setImageUri(uri, null, useTempCache);
	}
	
	/**
	 * This overload calls the one-argument setImageUrl, so no temp-cache flag is passed on.
	 * onReload uses it.
	 */
	public void setImageUri(String uri, IImgLoadCallback listener) {
		
		mListener = listener;
		loaded = false;
		
		if(mProgressBar!=null) mProgressBar.setVisibility(View.VISIBLE);
		mImageView.setImageUrl(uri);
		
		
	}
	
	public void setImageUri(String uri, IImgLoadCallback listener, boolean useTempCache) {
		
		mListener = listener;
		loaded = false;
		
		if(mProgressBar!=null) mProgressBar.setVisibility(View.VISIBLE);
		mImageView.setImageUrl(uri, useTempCache);
		
	}
	
	public void setCustomImageLoader(ImageLoader imageLoader) {
		mImageView.setImageLoader(imageLoader);
	}
	
	@Override
	public void onImageLoaded() {
				
		if(mProgressBar!=null) mProgressBar.setVisibility(View.GONE);
		loaded = true;
		
		if(mListener!=null) {				
			mListener.onImageLoaded();
		}
	}
	
	public boolean isLoaded() {
		return loaded;
	}
	
	/**
	 * The argument is kept as the reload icon, while the inner view's error image stays 0.
	 */
	public void setErrorImageResId(int reloadIcon) {
		mImageView.setErrorImageResId(0);
		reloadIconResId = reloadIcon;
	}
	
	public void setDefaultImageResId(int resId) {
		mImageView.setDefaultImageResId(resId);
	}
	
	@Override
	public void onImageLoadError() {
		
		DefaultLogger.w(TAG, "onImageLoadError");
		
		if(reloadIconResId==0) reloadIconResId = defaultReloadResId;
		
		if(mProgressBar!=null) mProgressBar.setVisibility(View.GONE);
		
		// Without any reload icon no reload icon is shown; the listener is still told.
		if(reloadIconResId!=0) {
			
			mReloadIconView.setImageResource(reloadIconResId);
			mReloadIconView.setVisibility(View.VISIBLE);
			
			// The click listener is replaced on each error, so only one reload runs per click.
			mReloadIconView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onReload();
				}
			});
		}
		
		if(mListener!=null) {				
			mListener.onImageLoadError();
		}
	}
		
	protected void onReload() {
		
		DefaultLogger.d(TAG, "onReload");
		
		mReloadIconView.setVisibility(View.GONE);
		if(mProgressBar!=null) mProgressBar.setVisibility(View.VISIBLE);
		
		// The URL is read before the inner view is cleared, then loaded again with the listener
		// that is current.
		String loadingUrl = mImageView.getLoadingUrl();
		mImageView.clearImage();
		
		
		setImageUri(loadingUrl, mListener);
	}
	public void setScaleType(ImageView.ScaleType type) {
		mImageView.setScaleType(type);
		
	}

}
