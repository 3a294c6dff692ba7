/*
 * Represents one image known to the pager cache: where it comes from (a resource id or a URL), the
 * page range it is used on, its load status, its decode sample size and, once loaded, its bitmap.
 * BitmapPagerCache reads and writes status and bitmap directly and uses getKey and getDist to
 * index and rank images.
 */
package com.galsalio.sdk.ui.pager.cache;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.galsalio.sdk.utils.NumberRange;

public class CachedImage {
	public Bitmap bitmap;
	/**
	 * Holds one of the BitmapPagerCache status constants; the default 0 equals UNLOADED.
	 */
	public int status = 0;
	public int sampleSize = 1;
	private NumberRange pageRange;
	private int resId;
	private String url;
	private String name;
	
	public CachedImage(int resId, float startPage, float endPage) {
		this.resId = resId;
		pageRange = new NumberRange(startPage, endPage);
		status = BitmapPagerCache.UNLOADED;
	}
	
	public CachedImage(String url, float startPage, float endPage) {
		this.url = url;
		pageRange = new NumberRange(startPage, endPage);
		status = BitmapPagerCache.UNLOADED;
		
		try {
			// For example, a URL ending in "/img/photo.jpg" gives the name "photo"; a last segment
			// without a dot makes the second substring throw, so the whole URL is used instead.
			name = url.substring(url.lastIndexOf("/") + 1);
			name = name.substring(0, name.indexOf("."));
		} 
		catch (Exception e) {
			name = url;
		}
	}
	
	public CachedImage(int resId, float startPage, float endPage, int sampleSize) {
		this(resId, startPage, endPage);
		this.sampleSize = sampleSize;
	}
	
	public void updateNameFromResources(Resources res) {
		// Only resource images get their name looked up, and only once.
		if (isResource() && name == null) {
			name = res.getResourceEntryName(resId);	
		}
	}
	
	public float getDist(int page) {
		return pageRange.dist(page);
	}
	
	public int getPixels() {
		return bitmap == null ? 0 : bitmap.getWidth() * bitmap.getHeight();
	}
	
	public int getKey() {
		// A resource image is keyed by its id and a URL image by the URL's hash code.
		return isResource() ? resId : (url == null ? 0 :  url.hashCode());
	}
	
	public boolean isUnloaded() {
		// LOAD_FAILED counts as unloaded, so a failed image is queued for loading again on the
		// next page change.
		return status == BitmapPagerCache.UNLOADED || status == BitmapPagerCache.LOAD_FAILED;
	}	

	public boolean isLoaded() {
		return status == BitmapPagerCache.LOADED;
	}

	public boolean isLoading() {
		return status == BitmapPagerCache.LOADING;
	}
	
	public void mergePageRange(CachedImage other) {
		pageRange.add(other.pageRange);
	}
	
	public int getResId() {		
		return resId;
	}
	
	public String getUrl() {		
		return url;
	}
	
	public boolean isResource() {
		return url == null;
	}
	
	@Override
	public String toString() {
		return "[name=" + name + " key=" + getKey() + "]";
	}
}
