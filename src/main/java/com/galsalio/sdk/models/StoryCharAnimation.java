/*
 * Holds a story's parsed sprite animation settings: sprite, background and first frame urls, frame
 * count, frame rate and aspect ratio. The urls start relative and become full urls once addBaseUrl
 * prefixes the base url and adds a density, so each call prefixes them again. getAspectRatio hands
 * back one shared two-element array, width then height, refilled from the fields on each call, so
 * a caller that keeps it and edits it changes what others hold.
 */
package com.galsalio.sdk.models;

import com.galsalio.sdk.content.util.ImageSizeUtil;
import com.galsalio.sdk.json.JsonProperty;
import com.galsalio.sdk.logging.DefaultLogger;

public class StoryCharAnimation {
	public static final String TAG = DefaultLogger.makeLogTag(StoryCharAnimation.class);

	@JsonProperty private String sprite;
	@JsonProperty private String background;
	@JsonProperty private int nof;
	@JsonProperty private int fps;
	@JsonProperty private String firstFrame;
	@JsonProperty private int aspectRatioWidth;
	@JsonProperty private int aspectRatioHeight;
	@JsonProperty private String script;
	
	// reused by getAspectRatio
	private int[] mAspectRatio = new int[2];

	public String getSpriteUrl() {
		return sprite;
	}

	public String getBackgroundUrl() {
		return background;
	}

	public int getNumFrames() {
		return nof;
	}

	public int getFps() {
		return fps;
	}

	public String getFirstFrameUrl() {
		return firstFrame;
	}
	
	public int[] getAspectRatio() {
		mAspectRatio[0] = aspectRatioWidth;
		mAspectRatio[1] = aspectRatioHeight;
		return mAspectRatio;
	}
	
	
	@Override
	public String toString() {
		return "<Animation sprite=" + sprite + " bg=" + background + " nof=" + nof + " fps=" + fps + ">";
	}
	
	/** Adds the base url to all assets */
	public void addBaseUrl(String baseUrl, ImageSizeUtil imgSizeUtil) {
		// background, add own density
		this.background = imgSizeUtil.addDensity(baseUrl + this.background);
		// sprite and first frame, hdpi unless the device density is lower
		String density;
		// Example: an xhdpi or xxhdpi device gets hdpi sprites, while mdpi and ldpi devices get
		// their own density.
		if ("mdpi".equals(imgSizeUtil.getDensity()) || "ldpi".equals(imgSizeUtil.getDensity())) {
			density = imgSizeUtil.getDensity();
		} else {
			density = "hdpi";
		}
		
		this.sprite = ImageSizeUtil.addDensity(baseUrl + this.sprite, density);
		this.firstFrame = ImageSizeUtil.addDensity(baseUrl + this.firstFrame, density);
	}
	
}
