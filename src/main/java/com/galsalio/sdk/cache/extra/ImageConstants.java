/*
 * Nested types shared by the image views: the load callback, the load-state values, and the custom
 * scale modes.
 */
package com.galsalio.sdk.cache.extra;

public class ImageConstants {
	
	public interface IImgLoadCallback {
		void onImageLoaded();
		void onImageLoadError();
	}
	
	public enum ImageLoadState {
    	NONE,
    	LOADING,
    	LOADED,
    	LOAD_FAILED;
    }

	public enum CustomScaleType {
    	CROP_LEFT,
    	CROP_RIGHT,
    	FIT_HEIGHT;
    }
}
