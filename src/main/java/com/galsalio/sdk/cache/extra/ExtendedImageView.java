package com.galsalio.sdk.cache.extra;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.galsalio.sdk.cache.CacheFileUtils;
import com.galsalio.sdk.cache.GalsalioCacheManager;
import com.galsalio.sdk.cache.effects.IBitmapEffect;
import com.galsalio.sdk.cache.extra.ImageConstants.CustomScaleType;
import com.galsalio.sdk.cache.extra.ImageConstants.IImgLoadCallback;
import com.galsalio.sdk.cache.extra.ImageConstants.ImageLoadState;
import com.galsalio.sdk.cache.utils.ImageData;
import com.galsalio.sdk.cache.utils.ImageFileLoader;
import com.galsalio.sdk.logging.DefaultLogger;

/**
 * ImageView that loads a remote URL through a Volley ImageLoader or a local file through
 * ImageFileLoader. It tracks progress in ImageLoadState and can apply a custom matrix scale and
 * bitmap effects.
 */
public class ExtendedImageView extends ImageView {

	private CustomScaleType customScaleType = null;
	
    private final String TAG = DefaultLogger.makeLogTag(ExtendedImageView.class);

    public ExtendedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExtendedImageView(Context context) {
        this(context, null);
    }

    public ExtendedImageView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        // Every constructor chains here, so effects is never null.
        effects = new ImageViewEffects(this);
    }

    /** Current image URL. */
    private String mUrl;
    protected String mLoadingImgUrl;

    /** Resource ID of the image to be used as a placeholder until the network
     * image is loaded.
     */
    private int mDefaultImageId;

    /** Resource ID of the image to be used if the network response fails. */
    private int mErrorImageId;

    /** Current ImageContainer. (either in-flight or finished) */
    private ImageContainer mImageContainer;

    /** Local copy of the ImageLoader. */
    private ImageLoader mImageLoader;
    private ImageFileLoader mFileLoader;
    
    private IImgLoadCallback mCallbacks;
    public void setCallbacks(IImgLoadCallback callbacks) {
    	this.mCallbacks = callbacks;
    }
	private boolean debug = true;
	
	public void clearImage() {
		
		if(debug) DefaultLogger.d(TAG, "clearImage");
		
		super.setImageBitmap(null);
		cancelImageLoad();
		mLoadingImgUrl = null;
		mUrl = null;
		state = ImageLoadState.NONE;
	}
	
    public void setImageLoader(ImageLoader imageLoader) {
        mImageLoader = imageLoader;
    }

    public void setImageUrl(String url) {    	
		// Local paths bypass Volley. Everything else, including null or empty, goes to the network
		// path.
		if (CacheFileUtils.isLocalFile(url)) {
			setImageFile(url);
		} else {
			doSetImageUrl(url);
		}
    }

    protected void doSetImageUrl(String url) {
    	
    	if(debug) DefaultLogger.d(TAG, "doSetImageUrl fileName="+url);
    	
    	// Falls back to the shared loader only when setImageLoader was not called.
    	if(mImageLoader==null) {
    		// default image loader
    		mImageLoader = GalsalioCacheManager.getInstance().getImageLoader();    		
    	}
    	mLoadingImgUrl = url;
        // The URL has potentially changed. See if we need to load it.
        mUrl = url;
        
        // Stops a pending local file load so it cannot compete with the network request.
        if(mFileLoader != null) {
        	mFileLoader.cancel(true);
        }
        // Not a layout pass. If the bounds are still unknown this returns early, and onLayout
        // retries once the size is set.
        loadImageIfNecessary(false);
    }

    /**
     * Sets the default image resource ID to be used for this view until the attempt to load it
     * completes.
     */
    public void setDefaultImageResId(int defaultImage) {
        mDefaultImageId = defaultImage;
    }

    /**
     * Sets the error image resource ID to be used for this view in the event that the image
     * requested fails to load.
     */
    public void setErrorImageResId(int errorImage) {
        mErrorImageId = errorImage;
    }
    
    
    protected void setImageFile(String fileName) {
    	
    	if(debug) DefaultLogger.d(TAG, "setImageFile fileName="+fileName);
    	
    	// cancelImageLoad nulls mLoadingImgUrl, so it must run before the assignment below.
    	cancelImageLoad();
    	
		mLoadingImgUrl = fileName;
        // mUrl stays null for files, so a later onLayout finds an empty URL and starts no Volley
        // request.
        mUrl = null;
        
        loadImageFile(fileName);
		
	}
    
    private void reload() {
    	// Copied first because clearImage nulls mLoadingImgUrl. A file name routes back through
    	// setImageFile.
    	String url = mLoadingImgUrl;
    	clearImage();
    	setImageUrl(url);
    }
    
    public void reloadIfFailed() {
    	if(state==ImageLoadState.LOAD_FAILED) {
    		reload();
    	}
    }
        
    protected void onImageAlreadyLoaded() {
    	state = ImageLoadState.LOADED;
    	if(mCallbacks!=null) mCallbacks.onImageLoaded();
    }
    
    protected void onImageLoadError() {
    	state = ImageLoadState.LOAD_FAILED;
    	if(mCallbacks!=null) mCallbacks.onImageLoadError();
    }
    
    private void onBitmapLoaded(Bitmap bm)
    {
    	// A null bitmap shows the default image and counts as a failure.
    	if(bm!=null) {
    		if(debug)DefaultLogger.d(TAG, "setImageBitmap   size="+bm.getWidth()+","+bm.getHeight());
			setImageBitmap(bm);
    		state = ImageLoadState.LOADED;
			if(mCallbacks!=null) mCallbacks.onImageLoaded();
		} else {
    		if(debug)DefaultLogger.d(TAG, "setImageBitmap bitmap=null");
			setImageResource(mDefaultImageId);
    		state = ImageLoadState.LOAD_FAILED;
			if(mCallbacks!=null) mCallbacks.onImageLoadError();
		}
    }
    

    @Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		
		// The custom matrix depends on the drawable's intrinsic size, so it is rebuilt only for a
		// real bitmap.
		if(bm!=null) {
			if(customScaleType!=null) {
				updateCustomScaleType();
			}
		}
	}

	@Override
	public void setImageResource(int resId) {

		super.setImageResource(resId);
	}

	/**
     * Cancels any pending image requests.
     */
    private void cancelImageLoad() {
    	// mUrl is kept, so the state falls back to LOADED when a network URL is still set,
    	// otherwise NONE.
    	state = mUrl==null ? ImageLoadState.NONE : ImageLoadState.LOADED;
    	mLoadingImgUrl = null;
        if (mFileLoader != null) {
        	mFileLoader.cancel(true);
        }
    	
        if (mImageContainer != null) {
            mImageContainer.cancelRequest();
            mImageContainer = null;
        }
    }

	private ImageLoadState state = ImageLoadState.NONE;
	private ImageViewEffects effects;
	
    private void loadImageFile(final String fileName) {
    	
    	state = ImageLoadState.LOADING;
    	    	
    	mFileLoader = GalsalioCacheManager.getInstance().getLocalImageLoader(fileName, new com.galsalio.sdk.cache.utils.ImageFileLoader.Callbacks() {
			
			@Override
			public void onImageLoaded(final ImageData response) {

				// The result is posted so the bitmap is set on the view's thread.
				if(response.bitmap!=null) {
					post(new Runnable() {
						@Override
						public void run() {
							onBitmapLoaded(response.bitmap);
						}
					});			
				} else {
					if(debug)DefaultLogger.e(TAG, "onImageLoaded bitmap is null - "+fileName);
					onBitmapLoaded(null);
				}
				
			}
			
			@Override
			public void onImageError() {

				onImageLoadError();
			}
		});
		mFileLoader.execute();
		
	}
    
    /**
     * Loads the image for the view if it isn't already loaded.
     * @param isInLayoutPass True if this was invoked from a layout pass, false otherwise.
     */
    private void loadImageIfNecessary(final boolean isInLayoutPass) {
    	
    	int width = getWidth();
        int height = getHeight();

        // With wrap_content in both directions the load goes ahead at 0x0, which Volley treats as
        // no size limit.
        boolean isFullyWrapContent = getLayoutParams() != null
                && getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT
                && getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT;
        // if the view's bounds aren't known yet, and this is not a wrap-content/wrap-content
        // view, hold off on loading the image.
        if (width == 0 && height == 0 && !isFullyWrapContent) {
        	if(debug)DefaultLogger.w(TAG,"loadImageIfNecessary views bound unknown, cancelling : "+width+","+height+","+isFullyWrapContent);
            return;
        }

        // check if the url is empty
        if (TextUtils.isEmpty(mUrl)) {
        	DefaultLogger.w(TAG, "loadImageIfNecessary - url is empty : "+mUrl);
            if (mImageContainer != null) {
                mImageContainer.cancelRequest();
                mImageContainer = null;
            }
            return;
        }

        // if there was a pending request for a different URL, cancel it.
        if (mImageContainer != null && mImageContainer.getRequestUrl()!=null) {
            if (mImageContainer.getRequestUrl().equals(mUrl)) {
            	DefaultLogger.w(TAG, "request from same url, returning");
            	if (state == ImageLoadState.LOADED) onImageAlreadyLoaded();
                return;
            } else {
                mImageContainer.cancelRequest();
                if(debug)DefaultLogger.d(TAG, "cancel existing request - set bitmap null");
                // A request for a different URL was cancelled. The placeholder replaces its image.
                setDefaultImageOrNull();
            }
        }

        // The pre-existing content of this view didn't match the current URL. Load the new image
        // from the network.
        state = ImageLoadState.LOADING;
        ImageContainer newContainer = mImageLoader.get(mUrl,
                new ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            	DefaultLogger.i(TAG, "onErrorResponse : "+mUrl);        	
                
            	// 0 means no error image, so the current drawable stays.
            	if (mErrorImageId != 0) {
                    setImageResource(mErrorImageId);
                }
                
            	// Only a Volley error caused by OutOfMemoryError clears the whole cache.
            	if (error != null && error.getCause() instanceof OutOfMemoryError) {
                    // out of memory error has occurred, try to clear cache
            		GalsalioCacheManager.getInstance().getGalsalioCache().clearCache();
				}

            	onImageLoadError();
            }

            @Override
            public void onResponse(final ImageContainer response, boolean isImmediate) {
                // If this was an immediate response that was delivered inside of a layout
                // pass do not set the image immediately as it will trigger a requestLayout
                // inside of a layout. Instead, defer setting the image by posting back to
                // the main thread.
                if (isImmediate && isInLayoutPass) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            onResponse(response, false);
                        }
                    });
                    return;
                }

                // Volley first answers with a null bitmap while the request is still in flight.
                // That shows the placeholder and is not treated as an error.
                if (response.getBitmap() != null) {
                	if(debug)DefaultLogger.d(TAG, "onResponse - set bitmap");
                    onBitmapLoaded(response.getBitmap());
                } else {
                	if(debug)DefaultLogger.d(TAG, "onResponse - bitmap is null - set default image id resource");
                    setDefaultImageOrNull();
                }
            }
        }, width, height);

        // update the ImageContainer to be the new bitmap container.
        mImageContainer = newContainer;
    }
   
    private void setDefaultImageOrNull() {
    	
    	if(mDefaultImageId != 0)  setImageResource(mDefaultImageId);
		else setImageBitmap(null);
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only on a bounds change: the load may have been deferred for lack of size, and the
        // matrix depends on the view size.
        if (changed) {
            loadImageIfNecessary(true);
            updateCustomScaleType();
        }
    }

    @Override
	protected void drawableStateChanged() {

		super.drawableStateChanged();
		invalidate();
	}
    
    public String getmLoadingImgUrl() {
		return mLoadingImgUrl;
	}
    
    /**
     * CROP_*: scale = max(w/dw, h/dh), so the image covers the view. Example: view 100x200,
     * drawable 100x100 gives scale 2, and CROP_RIGHT shifts x by 100-200 = -100 to show the right
     * half. When width wins, nothing is shifted and the bottom is cropped. FIT_HEIGHT: view
     * 300x100, drawable 50x50 gives scale 2 and x offset (300-100)/2 = 100.
     */
    private void updateCustomScaleType() {
    	if(customScaleType!=null) {
    		Drawable d = getDrawable();
    		if(d!=null) {
    			    			
    			int w = getWidth();
    			int h = getHeight();
    			
    			// Before layout the size is 0. onLayout calls this again once it is known.
    			if(w==0 || h==0) return;
    			
    			float dw = d.getIntrinsicWidth();
    			float dh = d.getIntrinsicHeight();
    			    			    			
    			Matrix matrix = new Matrix();
    			
    			if(customScaleType==CustomScaleType.CROP_RIGHT||customScaleType==CustomScaleType.CROP_LEFT) {
    				
    				float _w = (float)w / dw;
    				float _h = (float)h / dh;
    				
    				float scale = _w;
    				
    				float _translateY = 0;
    				float _translateX = 0;
    						    				
    				if(_h>_w) {
    					scale = _h;
    					if(customScaleType==CustomScaleType.CROP_RIGHT) {
        					_translateX = (w - (scale * dw));
        				}
    				}
        					
    				matrix.postScale(scale, scale);    				
    				matrix.postTranslate(_translateX, _translateY);
    				
    				
				} else if(customScaleType==CustomScaleType.FIT_HEIGHT) {
					
					float _h = (float)h / dh;
    				
    				float scale = _h;
    							    				
    				float _translateY = 0;
    				float _translateX = (w - (scale * dw)) * 0.5f;
        					
    				matrix.postScale(scale, scale);    				
    				matrix.postTranslate(_translateX, _translateY);
    						    				
				} 
    			
    			setImageMatrix(matrix);    			
    		}
    	}
	}
    
    public void setCustomScaleType(CustomScaleType customType) {		
		// The image matrix is only used with ScaleType.MATRIX.
		setScaleType(ScaleType.MATRIX);
		this.customScaleType = customType;
		updateCustomScaleType();
	}
	
    private Bitmap getCurrentBitmap()
    {
    	Bitmap bmp = null;
    	Drawable d = getDrawable();
    	// Non-bitmap drawables yield null.
    	if(d!=null && d instanceof BitmapDrawable) {
    		bmp = ((BitmapDrawable) d).getBitmap();
    	}
    	return bmp;
    }
    
    
    /**
     * Set the effect to be applied to this view
     */
    public void setEffect(IBitmapEffect effect) {
		// Whatever bitmap is currently shown becomes the effect's source.
		effects.setEffect(getCurrentBitmap(), effect);
	}
    
    /**
     * Remove the effect, if any is set
     */
    public void removeEffect() {
		effects.removeEffect();
	}
    
}
