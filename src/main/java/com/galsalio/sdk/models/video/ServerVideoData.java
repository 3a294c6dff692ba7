/*
 * Holds one published video as the server returns it, filled through JsonProperty fields, and
 * passes it between Android components as a Parcelable. Accessors read through the nested Urls and
 * MetaData objects and return null or 0 when those are absent. The job and local-state queries
 * return fixed values, and the setters for the final URL and the saved flag throw. writeToParcel
 * and the Parcel constructor must handle fields in the same order.
 */
package com.galsalio.sdk.models.video;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.json.JsonProperty;
import com.galsalio.sdk.logging.DefaultLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ServerVideoData implements Parcelable {
	public static final String TAG = DefaultLogger.makeLogTag(ServerVideoData.class);
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";
	
	public static class Urls {
		@JsonProperty public String file;
		@JsonProperty public String web;
		@JsonProperty public String bgImg;
		@JsonProperty public String charImg;
		@JsonProperty public String thumb;
	}
	
	public static class MetaData {
		@JsonProperty public int bundle;
		@JsonProperty public String bundleString;
		@JsonProperty public int story;
		@JsonProperty public String storyString;
		@JsonProperty public int stage;
		@JsonProperty public String restApi;
	}
	
	private static class CategoryInfo {
		@JsonProperty public String categoryId;
		@JsonProperty public long publishedAt;
	}
	
	@JsonProperty public String id;
	@JsonProperty private String categoryId;
	@JsonProperty private CategoryInfo[] categoryIds;
	@JsonProperty private String user;
	@JsonProperty public String uuid;
	@JsonProperty public String createdAt;		// server format "yyyy-MM-dd HH:mm"
	@JsonProperty public long approvedAt;
	@JsonProperty public long publishedAt;
	@JsonProperty public String title;
	@JsonProperty public String location;
	@JsonProperty public String language;
	@JsonProperty private Urls urls;

	@JsonProperty public String[] tags;
	@JsonProperty public int nbrOfLikes;
	@JsonProperty public int nbrOfViews;
	@JsonProperty public int nbrOfDownloads;
	@JsonProperty public int nbrOfShares;
	@JsonProperty public int nbrOfReports;
	@JsonProperty public int rank;

	@JsonProperty private MetaData meta;
	@JsonProperty public String islandId;
	@JsonProperty public boolean advertisement;

	public String getId() {
		return id;
	}

	/**
	 * A server video has one file URL, so the preview, final and sharing URLs are all the same
	 * value.
	 */
	public String getPreviewVideoUrl() {
		return getFinalVideoUrl();
	}
	
	public String getFinalVideoUrl() {
		return urls == null ? null : urls.file;
	}
	
	public String getWebpageUrl() {
		return urls == null ? null : urls.web;
	}
	
	public String getVideoUrlForSharing() {
		return getFinalVideoUrl();
	}

	public String getBackgroundImage() {
		return urls == null ? null : urls.bgImg;
	}

	public String getCharacterImage() {
		return urls == null ? null : urls.charImg;
	}

	public String getThumbFilename() {
		return urls == null ? null : urls.thumb;
	}

	/**
	 * Parses createdAt with DATE_FORMAT in the default time zone, since none is set on the format.
	 * A string that doesn't match, such as one with seconds missing the minute field, leaves the
	 * result at 0.
	 */
	public long getTimeCreated() {
		long ms = 0;
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
			Date date  = dateFormat.parse(createdAt);
			ms = date.getTime();
		}
		catch (ParseException ignored) {}
		return ms;
	}

	public String getLocation() {
		return location;
	}

	public String getLanguage() {
		return language;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Returns 0 when meta is absent, so a caller cannot tell a missing block from a bundle id of
	 * 0; the story and stage getters behave the same way.
	 */
	public int getBundleId() {
		return meta == null ? 0 : meta.bundle;
	}

	public int getStoryId() {
		return meta == null ? 0 : meta.story;
	}


	public int getStageId() {
		return meta == null ? 0 : meta.stage;
	}

	public String getBundleNameForTracking() {
		return meta == null ? null : meta.bundleString;
	}

	public String getStoryNameForTracking() {
		return meta == null ? null : meta.storyString;
	}

	public String getCategoryId() {
		return categoryId;
	}
	
	/**
	 * Joins tags with ", " and skips the separator after the last one, so {"a", "b", "c"} becomes
	 * "a, b, c"; null tags give an empty string.
	 */
	public String getTags() {
		String tagStr;
		if (tags == null) {
			tagStr = "";
		}
		else {
			StringBuilder strBuilder = new StringBuilder();
			for (int i=0; i<tags.length; i++) {
				strBuilder.append(tags[i]);
				if (i < tags.length-1)
					strBuilder.append(", ");
			}
			tagStr = strBuilder.toString();
		}
		return tagStr;
	}

	@Override
	public String toString() {
		return String.format("[ServerVideo id=%s url=%s title=%s]", id, getFinalVideoUrl(), title);
	}

	/**
	 * These fixed answers, together with isJobVideo, isPublished, isSaved and the others further
	 * down, describe a video that is already published and not stored locally.
	 */
	public boolean isJobProcessing() {
		return false;
	}

	public boolean hasFinalVideoUrl() {
		return true;
	}

	public String toFullString() {
		return String.format(
			"[ServerVideoData id=%s title=%s category=%s uuid=%s " +
					"user=%s, created=%s published=%d approved=%d " +
					"location=%s language=%s likes=%d views=%d downloads=%d shares=%d reports=%d]",
			id, title, categoryId, uuid, user, createdAt, publishedAt, approvedAt, location, language,
			nbrOfLikes, nbrOfViews, nbrOfDownloads, nbrOfShares, nbrOfReports);
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The read order in the Parcel constructor must match this write order field by field. A
		// new field has to be added at the same position in both.
		dest.writeString(id);
		dest.writeString(categoryId);
		dest.writeString(user);
		dest.writeString(uuid);
		dest.writeString(createdAt);
		dest.writeLong(publishedAt);
		dest.writeString(title);
		dest.writeString(location);
		dest.writeString(language);
		// Values written through getters are flattened out of urls and meta, so a missing urls
		// block is sent as five null strings.
		dest.writeString(getFinalVideoUrl());
		dest.writeString(getWebpageUrl());
		dest.writeString(getBackgroundImage());
		dest.writeString(getCharacterImage());
		dest.writeString(getThumbFilename());
		dest.writeStringArray(tags);
		dest.writeInt(nbrOfLikes);
		dest.writeInt(nbrOfViews);
		dest.writeInt(nbrOfDownloads);
		dest.writeInt(nbrOfShares);
		dest.writeInt(nbrOfReports);
		dest.writeInt(rank);
		dest.writeInt(getBundleId());
		dest.writeInt(getStoryId());
		dest.writeInt(getStageId());
		dest.writeString(getBundleNameForTracking());
		dest.writeString(getStoryNameForTracking());
		// The localized value is written, not meta.restApi itself. After unparcelling,
		// meta.restApi therefore holds the islandId-derived URL when the original object had none.
		dest.writeString(getLocalizedRestApi());
		// The flag travels as the string "true" or "false", and Boolean.valueOf in the constructor
		// turns it back into a boolean.
		dest.writeString(String.valueOf(advertisement));
	}
	
	public static final Creator<ServerVideoData> CREATOR = new Creator<ServerVideoData>() {
		@Override
		public ServerVideoData createFromParcel(Parcel source) {
			return new ServerVideoData(source);
		}
		@Override
		public ServerVideoData[] newArray(int size) {
			return new ServerVideoData[size];
		}
	};
	
	/**
	 * approvedAt, categoryIds and islandId are not in the parcel and keep their defaults here.
	 * urls and meta are always recreated, so an unparcelled object never has them null.
	 */
	protected ServerVideoData(Parcel in) {
		id = in.readString();
		categoryId = in.readString();
		user = in.readString();
		uuid = in.readString();
		createdAt = in.readString();
		publishedAt = in.readLong();
		title = in.readString();
		location = in.readString();
		language = in.readString();
		urls = new Urls();
		urls.file = in.readString();
		urls.web = in.readString();
		urls.bgImg = in.readString();
		urls.charImg = in.readString();
		urls.thumb = in.readString();
		tags = in.createStringArray();
		nbrOfLikes = in.readInt();
		nbrOfViews = in.readInt();
		nbrOfDownloads = in.readInt();
		nbrOfShares = in.readInt();
		nbrOfReports = in.readInt();
		rank = in.readInt();
		meta = new MetaData();
		meta.bundle = in.readInt();
		meta.story = in.readInt();
		meta.stage = in.readInt();
		meta.bundleString = in.readString();
		meta.storyString = in.readString();
		meta.restApi = in.readString();
		advertisement = Boolean.valueOf(in.readString());
	}
	
	public ServerVideoData() {
	}

	public boolean isJobVideo() {
		return false;
	}

	public String getExtraData() {
		return null;
	}

	public boolean isPublished() {
		return true;
	}

	public boolean isLiked() {
		return false;
	}
	
	public Uri getMediaStoreUri() {
		return null;
	}

	public boolean isSaved() {
		return false;
	}

	public boolean isDownloadComplete() {
		return false;
	}

	public boolean isUserCreated() {
		return false;
	}

	public long getPublishDate() {
		return publishedAt;
	}

	public void setFinalVideoUrl(String hdUrl) {
		throw new UnsupportedOperationException("Cannot set final video url on published video");
	}

	public void setSaved(boolean isSaved) {
		throw new UnsupportedOperationException();
	}
	
	public String getUserId() {
		return user;
	}
	
	/**
	 * The single user field serves as both the user id and the user name.
	 */
	public String getUserName() {
		return user;
	}
	
	public void setUserId(String userId) {
		user = userId;
	}

	/**
	 * Prefers meta.restApi. Otherwise, for a non-empty islandId other than "hq", the configured
	 * islandApiUrl host plus "/app/videos" is used as a format string with islandId as its
	 * argument. If the host contains one %s, islandId "eu" is placed there. An empty or "hq"
	 * island gives null.
	 */
	public String getLocalizedRestApi() {
		if (meta != null && meta.restApi != null) {
			return meta.restApi;
		} else if (!TextUtils.isEmpty(islandId) && !"hq".equals(islandId)){
			return String.format(GalsalioContext.config().getHostUrl("islandApiUrl") + "/app/videos", islandId);
		}
		return null;
	}
}
