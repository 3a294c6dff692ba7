/*
 * Wraps an ExtendedImageView with a centred spinner and a hidden reload icon in one
 * RelativeLayout. setImageUri shows the spinner and starts the load; the inner view answers
 * through onImageLoaded or onImageLoadError, which hide the spinner, set the loaded flag or show
 * the reload icon, then tell the optional listener. Tapping the reload icon runs onReload, which
 * restarts the same URL with the same listener.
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
import com.galsalio.sdk.cache.effects.IBitmapEffect;
import com.galsalio.sdk.logging.DefaultLogger;

public class LoadingImageView extends RelativeLayout implements ImageConstants.IImgLoadCallback {
    private static final String TAG = DefaultLogger.makeLogTag(LoadingImageView.class);

    public ExtendedImageView mImageView;

    private ProgressBar mProgressBar;
    private ImageView mReloadIconView;
    /**
     * Listener for the current load only; each setImageUri call replaces it, so the one-argument
     * forms reset it to null.
     */
    private ImageConstants.IImgLoadCallback mListener;
    /**
     * Reload icon id for errors; 0 means none set on this view, and onImageLoadError then falls
     * back to defaultReloadResId.
     */
    private int reloadIconResId = 0;
    
    private boolean progressBarEnabled = true;

    /**
     * True after a successful load or setImageResource; reset to false by clearImage and at the
     * start of each load, and a failed load leaves it false.
     */
    private boolean loaded = false;

    public static int defaultReloadResId;

    public LoadingImageView(Context context) {
        this(context, null);
    }

    public LoadingImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingImageView(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mImageView = new ExtendedImageView(context, attrs, defStyleAttr);
        
        mProgressBar = new ProgressBar(context, attrs);
        mReloadIconView = new ImageView(context, attrs, defStyleAttr);

        mImageView.setId(100);
        mProgressBar.setId(200);

        // The spinner and the reload icon share the same 72x72-pixel box centred in the layout, so
        // they appear in one place.
        LayoutParams loadingParams = new LayoutParams(72, 72);
        loadingParams.addRule(CENTER_IN_PARENT);
        DefaultLogger.d("LoadingImageView", loadingParams.debug("start onLayout ") + "  rules=" + loadingParams.getRules());
        // progressBarEnabled still holds its initial true here, so the spinner is always added;
        // showProgressBar can hide it later.
        if (progressBarEnabled)
            addView(mProgressBar, loadingParams);


        LayoutParams reloadParams = new LayoutParams(72, 72);
        reloadParams.addRule(CENTER_IN_PARENT);
        
        addView(mReloadIconView, reloadParams);
        mReloadIconView.setVisibility(View.INVISIBLE);

        // The inner image reuses the width and height given to this layout in XML; with no attrs,
        // or a zero width or height, it fills the parent instead.
        LayoutParams imageParams = attrs != null ? new LayoutParams(getContext(), attrs) : null;
        if (imageParams == null || imageParams.width == 0 || imageParams.height == 0)
        	imageParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(mImageView, imageParams);
        mImageView.setCallbacks(this);
        
        // The inner view gets no error image of its own; failures are shown with the reload icon
        // instead.
        mImageView.setErrorImageResId(0);
        
        setGravity(Gravity.CENTER);
    }

    /**
     * Shows a local resource at once: the spinner is hidden and the view counts as loaded, but no
     * listener is told.
     */
    public void setImageResource(int resId) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
        mImageView.setImageResource(resId);
        loaded = true;
    }

    public void clearImage() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
        if (mReloadIconView != null)
            mReloadIconView.setVisibility(View.GONE);
        loaded = false;

        mImageView.clearImage();
    }

    public void setImageUrl(String url) {
        setImageUri(url);
    }
    
    public void setImageUri(String uri) {
    	setImageUri(uri, null);
    }

    public void setImageUri(String uri, ImageConstants.IImgLoadCallback listener) {
        mListener = listener;
        loaded = false;

        if (mProgressBar != null && progressBarEnabled)
        {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        mImageView.setImageUrl(uri);
    }
    
    public void setCustomImageLoader(ImageLoader mImageLoader) {
    	mImageView.setImageLoader(mImageLoader);
    }

    @Override
    public void onImageLoaded() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
        loaded = true;
        if (mListener != null) {
            mListener.onImageLoaded();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }


    public void setErrorImageResId(int reloadIconResId) {
        mImageView.setErrorImageResId(0);
        this.reloadIconResId = reloadIconResId;
    }
    
    @Override
    public void onImageLoadError() {
        DefaultLogger.w(TAG, "onImageLoadError");
        // Once defaulted, the field keeps that id for later errors. If both are zero, no reload
        // icon is shown; the listener is still told.
        if (reloadIconResId == 0)
            reloadIconResId = defaultReloadResId;
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
        if (reloadIconResId != 0) {
            mReloadIconView.setImageResource(reloadIconResId);
            // The reload icon becomes visible only while the spinner is enabled; its click
            // listener is set either way.
            if (progressBarEnabled)
            {
                mReloadIconView.setVisibility(View.VISIBLE);
            }

            mReloadIconView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onReload();
                }
            });
        }
        if (mListener != null) {
            mListener.onImageLoadError();
        }
    }

    /**
     * Retries the last URL: hides the reload icon, shows the spinner if enabled, clears the inner
     * image and restarts through setImageUri with the same listener, so that listener hears the
     * retry's outcome.
     */
    protected void onReload() {
        DefaultLogger.d(TAG, "onReload");
        mReloadIconView.setVisibility(View.GONE);
        if (mProgressBar != null && progressBarEnabled) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        String url = mImageView.getmLoadingImgUrl();
        
        mImageView.clearImage();
        setImageUri(url, mListener);
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        mImageView.setScaleType(scaleType);
        
    }
    
    public void setCustomScaleType(ImageConstants.CustomScaleType customScaleType) {
        mImageView.setCustomScaleType(customScaleType);
    }

    /**
     * Besides toggling the spinner now, the flag decides whether later loads show it and whether
     * onImageLoadError shows the reload icon.
     */
    public void showProgressBar(boolean show) {
        progressBarEnabled = show;
        mProgressBar.setVisibility(show ? VISIBLE : GONE);
    }
    

    public void setEffect(IBitmapEffect effect)
    {
        mImageView.setEffect(effect);
    }

    public void removeEffect() {
        mImageView.removeEffect();
    }
}
