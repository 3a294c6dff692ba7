package com.galsalio.sdk.cache.extra;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.galsalio.sdk.cache.CacheFileUtils;
import com.galsalio.sdk.cache.GalsalioCacheManager;
import com.galsalio.sdk.cache.extra.ImageConstants.CustomScaleType;
import com.galsalio.sdk.cache.extra.ImageConstants.IImgLoadCallback;
import com.galsalio.sdk.cache.extra.ImageConstants.ImageLoadState;
import com.galsalio.sdk.cache.utils.ImageData;
import com.galsalio.sdk.cache.utils.ImageFileLoader;
import com.galsalio.sdk.cache.utils.ImageFileLoader.Callbacks;
import com.galsalio.sdk.logging.DefaultLogger;

/**
 * Image view which loads remote or local images, with callbacks for image load success and failure
 * clearImage() sets to null
 * 
 */
public class ExtendedCircularImageView extends GalsalioCircularImageView {

	private CustomScaleType	customScaleType	= null;

	private final String	TAG				= DefaultLogger.makeLogTag(ExtendedCircularImageView.class);
	private boolean			debug			= true;

	/**
	 * Current state of the image load
	 */
	private ImageLoadState	state			= ImageLoadState.NONE;

	protected String	loadingUrl;

	public ExtendedCircularImageView(final Context context) {
		this(context, null);
	}

	public ExtendedCircularImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ExtendedCircularImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	private ImageContainer			mImageContainer;
	private ImageFileLoader			mFileLoader;

	/**
	 * The URL of the network image to load
	 */
	private String					mUrl;

	private IImgLoadCallback	mCallbacks;

	private int						mDefaultImageId;

	private int						mErrorImageId;

	private ImageLoader				mImageLoader;

	public void setCallbacks(final IImgLoadCallback callbacks) {
		mCallbacks = callbacks;
	}

	public void clearImage() {
		if (debug) DefaultLogger.d(TAG, "clearImage");

		super.setImageBitmap(null);
		cancelImageLoad();
		loadingUrl = null;
		mUrl = null;
		state = ImageLoadState.NONE;
	}

	public void setImageLoader(final ImageLoader imageLoader) {
		mImageLoader = imageLoader;
	}

	/**
	 * Convenience method for setImageUrl using generic ImageLoader
	 * 
	 * @param fileName
	 */
	public void setImageUrl(final String fileName) {
		// Local paths go to the file loader. Anything else is fetched over the network with the
		// shared loader, unless a loader is already set.
		if (CacheFileUtils.isLocalFile(fileName)) {
			setImageFile(fileName);
		} else {
			doSetImageUrl(fileName, false);
		}
	}

	/**
	 * Sets URL of the image that should be loaded into this view. Note that
	 * calling this will immediately either set the cached image (if available)
	 * or the default image specified by {@link ExtendedCircularImageView#setDefaultImageResId(int)} on the view.
	 * 
	 * NOTE: If applicable, {@link ExtendedCircularImageView#setDefaultImageResId(int)} and
	 * {@link ExtendedCircularImageView#setErrorImageResId(int)} should be called prior to calling
	 * this function.
	 * 
	 * @param fileName
	 *            The URL or local file that should be loaded into this ImageView.
	 * @param tempImageLoader
	 *            Whether to use the temporary image loader if none is set
	 */
	public void setImageUrl(final String fileName, final boolean tempImageLoader) {
		if (CacheFileUtils.isLocalFile(fileName)) {
			setImageFile(fileName);
		} else {
			doSetImageUrl(fileName, tempImageLoader);
		}
	}

	protected void doSetImageUrl(final String url, final boolean tempImageLoader) {
		if (debug) DefaultLogger.d(TAG, "doSetImageUrl fileName=" + url);
		// The loader is picked only once; after that the tempImageLoader flag is ignored.
		if (mImageLoader == null) {
			if (tempImageLoader) {
				mImageLoader = GalsalioCacheManager.getInstance().getTempImageLoader();
			} else {
				mImageLoader = GalsalioCacheManager.getInstance().getImageLoader();
			}
		}
		loadingUrl = url;
		mUrl = url;
		// Stops a pending local file load so its result cannot replace the network image.
		if (mFileLoader != null) mFileLoader.cancel(true);
		loadImageIfNecessary(false);
	}

	/**
	 * Sets the default image resource ID to be used for this view until the attempt to load it completes.
	 * 
	 * @param defaultImage
	 *            Default image resource ID to use, or 0 if it should be cleared.
	 */
	public void setDefaultImageResId(final int defaultImage) {
		mDefaultImageId = defaultImage;
	}

	/**
	 * Sets the error image resource ID to be used for this view in the event that the image requested fails to load.
	 * 
	 * @param errorImage
	 *            Error image resource ID to use, or 0 if it should be cleared.
	 */
	public void setErrorImageResId(final int errorImage) {
		mErrorImageId = errorImage;
	}

	protected void setImageFile(final String fileName) {
		if (debug) DefaultLogger.d(TAG, "setImageFile fileName=" + fileName);
		cancelImageLoad();
		loadingUrl = fileName;
		// With mUrl null, later layout passes find no URL and start no network load.
		mUrl = null;
		loadImageFile(fileName);
	}

	private void reload() {
		// Read before clearImage, which nulls loadingUrl.
		final String fileName = loadingUrl;
		clearImage();
		setImageUrl(fileName);
	}

	public void reloadIfFailed() {
		// Reloads only after a failure; a loaded or loading view is left untouched.
		if (state == ImageLoadState.LOAD_FAILED) {
			reload();
		}
	}

	// /////////////////////////////////////////
	// Callbacks
	// /////////////////////////////////////////

	/**
	 * Request was from memory cache
	 */
	protected void onImageAlreadyLoaded() {
		state = ImageLoadState.LOADED;
		if (mCallbacks != null) mCallbacks.onImageLoaded();
	}

	protected void onImageLoadError() {
		state = ImageLoadState.LOAD_FAILED;
		if (mCallbacks != null) mCallbacks.onImageLoadError();
	}

	private void onBitmapLoaded(final Bitmap bm) {
		if (bm != null) {
			if (debug) DefaultLogger.d(TAG, "setImageBitmap   size=" + bm.getWidth() + "," + bm.getHeight());
			setImageBitmap(bm);
			state = ImageLoadState.LOADED;
			if (mCallbacks != null) mCallbacks.onImageLoaded();
		} else {
			if (debug) DefaultLogger.d(TAG, "setImageBitmap bitmap=null");
			// A failed decode shows the default image and reports an error.
			setImageResource(mDefaultImageId);
			state = ImageLoadState.LOAD_FAILED;
			if (mCallbacks != null) mCallbacks.onImageLoadError();
		}
	}

	@Override
	public void setImageBitmap(final Bitmap bm) {
		super.setImageBitmap(bm);
		// The custom matrix depends on the drawable size, so it is recomputed for every new
		// non-null bitmap.
		if (bm != null && customScaleType != null) updateCustomScaleType();
	}

	@Override
	public void setImageResource(final int resId) {
		super.setImageResource(resId);
	}

	// /////////////////////////////////////////
	// Plumbing
	// /////////////////////////////////////////

	private void cancelImageLoad() {
		// Cancelling leaves state LOADED if a network URL was set, else NONE. It also clears
		// loadingUrl, so callers that need it must read it first.
		state = mUrl == null ? ImageLoadState.NONE : ImageLoadState.LOADED;
		loadingUrl = null;
		if (mFileLoader != null) mFileLoader.cancel(true);

		if (mImageContainer != null) {
			mImageContainer.cancelRequest();
			mImageContainer = null;
		}
	}

	private void loadImageFile(final String fileName) {
		state = ImageLoadState.LOADING;
		mFileLoader = GalsalioCacheManager.getInstance().getLocalImageLoader(fileName, new Callbacks() {
			@Override
			public void onImageLoaded(final ImageData response) {
				if (response.bitmap != null) post(new Runnable() {
					@Override
					public void run() {
						onBitmapLoaded(response.bitmap);
					}
				});
				else {
					if (debug) DefaultLogger.e(TAG, "onImageLoaded bitmap is null - " + fileName);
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
	 * 
	 * @param isInLayoutPass
	 *            True if this was invoked from a layout pass, false otherwise.
	 */
	private void loadImageIfNecessary(final boolean isInLayoutPass) {
		// With a URL set, state stays LOADING on the bounds check below, and onLayout retries once
		// the bounds change. The view size is passed as the maximum decode size, so a wrap-content
		// view with zero size loads at full size.
		final ImageLoadState previousState = state;
		if (!TextUtils.isEmpty(mUrl)) state = ImageLoadState.LOADING;
		final int width = getWidth();
		final int height = getHeight();

		final boolean isFullyWrapContent = getLayoutParams() != null
				&& getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT
				&& getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT;
		// if the view's bounds aren't known yet, and this is not a wrap-content/wrap-content
		// view, hold off on loading the image.
		if (width == 0 && height == 0 && !isFullyWrapContent) {
			if (debug) DefaultLogger.w(TAG, "loadImageIfNecessary views bound unknown, cancelling : " + width + ","
					+ height + "," + isFullyWrapContent);
			return;
		}

		if (TextUtils.isEmpty(mUrl)) {
			DefaultLogger.w(TAG, "loadImageIfNecessary - url is empty : " + mUrl);
			if (mImageContainer != null) {
				// if the URL to be loaded in this view is empty, cancel any
				// old requests.
				mImageContainer.cancelRequest();
				mImageContainer = null;
			}
			return;
		}

		// if there was an old request in this view, check if it needs to be canceled.
		if (mImageContainer != null && mImageContainer.getRequestUrl() != null) {
			// A request for the same URL starts no new request; callbacks report success only
			// if its bitmap is already loaded.
			if (mImageContainer.getRequestUrl().equals(mUrl)) {
				DefaultLogger.w(TAG, "request from same url, returning");
				// if the request is from the same URL, return.
				if (mImageContainer.getBitmap() != null) {
					onImageAlreadyLoaded();
				} else if (previousState == ImageLoadState.LOAD_FAILED) {
					state = ImageLoadState.LOAD_FAILED;
				}
				return;
			} else {
				// if there is a pre-existing request, cancel it if it's fetching
				// a different URL.
				mImageContainer.cancelRequest();
				if (debug) DefaultLogger.d(TAG, "cancel existing request - set bitmap null");
				setDefaultImageOrNull();
			}
		}

		// The pre-existing content of this view didn't match the current URL. Load the new image
		// from the network.
		final ImageContainer newContainer = mImageLoader.get(mUrl, new ImageListener() {

			@Override
			public void onErrorResponse(final VolleyError error) {
				DefaultLogger.i(TAG, "onErrorResponse : " + mUrl);
				// The error image is shown only if one was set; otherwise the view keeps its
				// current content.
				if (mErrorImageId != 0) {
					setImageResource(mErrorImageId);
				}
				final Throwable c = error != null ? error.getCause() : null;
				// An out-of-memory cause clears the whole cache before the error is reported.
				if (c != null && c instanceof OutOfMemoryError) {
					GalsalioCacheManager.getInstance().getGalsalioCache().clearCache();
				}
				onImageLoadError();
			}

			@Override
			public void onResponse(final ImageContainer response, final boolean isImmediate) {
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

				// Volley delivers an immediate null bitmap while the request is still pending, so
				// the default image shows until the real response arrives.
				if (response.getBitmap() != null) {
					if (debug) DefaultLogger.d(TAG, "onResponse - set bitmap");
					onBitmapLoaded(response.getBitmap());

				} else {
					if (debug) DefaultLogger.d(TAG, "onResponse - bitmap is null - set default image id resource");
					setDefaultImageOrNull();
				}
			}
		}, width, height);

		// update the ImageContainer to be the new bitmap container.
		mImageContainer = newContainer;
	}

	/**
	 * Clears the view when no default image id is set (0).
	 */
	private void setDefaultImageOrNull() {
		if (mDefaultImageId != 0) {
			setImageResource(mDefaultImageId);
		} else {
			setImageBitmap(null);
		}
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			// A true flag marks a layout pass, so immediate responses are posted instead of being
			// set inside layout. The matrix is then recomputed for the new bounds.
			loadImageIfNecessary(true);
			updateCustomScaleType();
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		invalidate();
	}

	public String getLoadingUrl() {
		return loadingUrl;
	}

	// /////////////////////////////////////////
	// CustomScale
	// /////////////////////////////////////////

	private void updateCustomScaleType() {
		if (customScaleType != null) {
			final Drawable d = getDrawable();
			if (d == null) return;
			final int w = getWidth();
			final int h = getHeight();
			// Before layout the size is zero; onLayout calls this again once the bounds change.
			if (w == 0 || h == 0) return;

			final float dw = d.getIntrinsicWidth(); // width of drawable
			final float dh = d.getIntrinsicHeight(); // height of drawable
			final Matrix matrix = new Matrix();
			// Use the larger scale so both sides are filled. View 100x200, drawable 100x100:
			// scaleW 1, scaleH 2, so scale 2 and the drawable is 200 wide. CROP_RIGHT shifts it by
			// 100-200 = -100 to show its right half, and CROP_LEFT keeps the left half. When
			// scaleW wins, the image is top-aligned and its bottom is cropped.
			if (customScaleType == CustomScaleType.CROP_RIGHT || customScaleType == CustomScaleType.CROP_LEFT) {
				final float scaleW = w / dw; // horizontal scale required
				final float scaleH = h / dh; // vertical scale required
				// use the larger scale so the drawable fills the view
				float scale = scaleW;
				float translateX = 0; // align left
				if (scaleH > scaleW) {
					scale = scaleH;
					if (customScaleType == CustomScaleType.CROP_RIGHT) {
						translateX = w - (dw * scaleH);
					}
				}
				matrix.postScale(scale, scale);
				matrix.postTranslate(translateX, 0);
			} else if (customScaleType == CustomScaleType.FIT_HEIGHT) {
				final float scaleH = h / dh;
				final float scaleW = dw * scaleH;
				final float diffW = w - scaleW;
				final float translateX = diffW * 0.5f;
				matrix.postScale(scaleH, scaleH);
				matrix.postTranslate(translateX, 0);
			}
			setImageMatrix(matrix);
		}
	}

	public void setCustomScaleType(final CustomScaleType scaleType) {
		// setImageMatrix only takes effect with ScaleType.MATRIX.
		setScaleType(ScaleType.MATRIX);
		customScaleType = scaleType;
		updateCustomScaleType();

	}

	private Bitmap getCurrentBitmap() {
		final Drawable d = getDrawable();
		if (d instanceof BitmapDrawable) {
			return ((BitmapDrawable) getDrawable()).getBitmap();
		}
		return null;
	}
}
