/*
 * Carries a video received by address as a Parcelable value. setVideoUrl stores one address as
 * both preview and final URL and derives the id and title from its last path segment, while the
 * constructor keeps only the web page URL. writeToParcel and the Parcel constructor move the six
 * fields in one shared order, and CREATOR uses that constructor to rebuild instances.
 */
package com.galsalio.sdk.video;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.MalformedURLException;
import java.net.URL;

public class ReceivedVideo implements Parcelable {

	private String id;
	private String previewUrl;
	private String finalUrl;
	private String webUrl;
	private String title;
	private String thumb;

	public ReceivedVideo(String webUrl) {
		this.webUrl = webUrl;
	}

	/**
	 * Both URLs are set before parsing, so a malformed address still fills them but leaves id and
	 * title unchanged. Example: path /v/abc splits into empty, v, abc, giving id abc and title
	 * Received video abc; path / splits into nothing, which the length check skips.
	 */
	public void setVideoUrl(String videoUrl) {
		previewUrl = videoUrl;
		finalUrl = videoUrl;

		URL url;
		try {
			url = new URL(videoUrl);
		} catch (MalformedURLException e) {
			return;
		}

		String[] pathArr = url.getPath().split("/");
		if (pathArr.length != 0) {
			id = pathArr[pathArr.length - 1];
			title = "Received video " + id;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the reads in ReceivedVideo(Parcel).
		dest.writeString(id);
		dest.writeString(previewUrl);
		dest.writeString(finalUrl);
		dest.writeString(webUrl);
		dest.writeString(title);
		dest.writeString(thumb);
	}

	public String getPreviewVideoUrl() {
		return previewUrl;
	}

	public String getFinalVideoUrl() {
		return finalUrl;
	}

	public String getWebpageUrl() {
		return webUrl;
	}

	public String getVideoUrlForSharing() {
		return finalUrl;
	}

	public String getThumbFilename() {
		return thumb;
	}

	public void setThumbFilename(String filename) {
		thumb = filename;
	}

	public String getLocation() {
		return null;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public long getTimeCreated() {
		return 0;
	}

	public String getBackgroundImage() {
		return null;
	}

	public String getCharacterImage() {
		return null;
	}

	protected ReceivedVideo(Parcel in) {
		id = in.readString();
		previewUrl = in.readString();
		finalUrl = in.readString();
		webUrl = in.readString();
		title = in.readString();
		thumb = in.readString();
	}

	public static final Parcelable.Creator<ReceivedVideo> CREATOR = new Parcelable.Creator<ReceivedVideo>() {
		@Override
		public ReceivedVideo createFromParcel(Parcel source) {
			return new ReceivedVideo(source);
		}

		@Override
		public ReceivedVideo[] newArray(int size) {
			return new ReceivedVideo[size];
		}
	};
}
