/*
 * Holds the column names, MIME types, URI helpers and versioned schemas for the video and
 * video-like tables. Each getTable call chains sinceVersion groups on a TableBuilder, and every
 * column is listed under the group it follows. The provider uses TABLE_NAME for its paths and SQL
 * tables, KEY_VIDEO_ID with getVideoId to resolve per-item URIs, and the MIME constants in
 * getType. URIs built here use the same package-based authority the provider registers.
 */
package com.galsalio.sdk.db;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.galsalio.sdk.db.util.TableBuilder;
import com.galsalio.sdk.logging.DefaultLogger;

/**
 * Column names and schema definitions for the video and like tables that GalsalioProvider serves.
 */
public class GalsalioTable {

	public static final String TAG = DefaultLogger.makeLogTag(GalsalioTable.class);

	/**
	 * Video table contains all Galsalio videos.
	 */

	public static final class Video implements BaseColumns {

		// Metadata
		public static final String TABLE_NAME = "video";

		/**
		 * Alias for BaseColumns._ID, the autoincrement primary key that SQLite row ids come from.
		 */
		public static final String KEY_ID = _ID;

		public static final String KEY_VIDEO_HD = "hdUrl";
		public static final String KEY_VIDEO_SD = "sdUrl";
		public static final String KEY_VIDEO_SHARE = "shareUrl";
		/**
		 * Only exists from the version 8 group on.
		 */
		public static final String KEY_REST_API_URL = "restApiUrl";
		/**
		 * Only exists from the version 16 group on.
		 */
		public static final String KEY_ALPHA_LINK = "alphaUrl";
		
		/**
		 * Local URI, location text and the real latitude and longitude belong to the original
		 * version 5 columns.
		 */
		public static final String KEY_VIDEO_LOCAL = "localUri";
		public static final String KEY_LOCATION = "loc";
		public static final String KEY_LATITUDE = "lat";
		public static final String KEY_LONGITUDE = "long";
		/**
		 * Stored as an integer, and DEFAULT_SORT orders on it.
		 */
		public static final String KEY_CREATION_DATE = "date";
		public static final String KEY_TITLE = "title";
		public static final String KEY_CHAR_IMAGE = "charImage";
		public static final String KEY_TAGS = "tags";
		public static final String KEY_EXTRA_DATA = "extraData";

		/**
		 * Per-item video URIs are matched against this column, not against _ID.
		 */
		public static final String KEY_VIDEO_ID = "hash"; // uniq id for video
		/**
		 * userName and userId were added in the version 10 group.
		 */
		public static final String KEY_USER_NAME = "userName";
		public static final String KEY_USER_ID = "userId";

		// Bundle
		public static final String KEY_BUNDLE_NAME = "bundleName";
		/**
		 * bundleId is a version 6 column, and bundleName was added in version 7.
		 */
		public static final String KEY_BUNDLE_ID = "bundleId";
		public static final String KEY_THUMBNAIL = "thumbnail";

		// thumbnails
		public static final String KEY_BG_IMAGE = "bgImage";

		// story
		public static final String KEY_STORY_ID = "storyId";
		/**
		 * storyName joined in version 7, after storyId in version 6.
		 */
		public static final String KEY_STORY_NAME = "storyName";

		// backgrounds
		public static final String KEY_BG_ID = "backgroundId";
		/**
		 * backgroundType is from version 6, while bgOrientation and the background video columns
		 * below come from version 16.
		 */
		public static final String KEY_BG_TYPE = "backgroundType";
		public static final String KEY_BG_ORIENTATION = "bgOrientation";

		// background - video id
		public static final String KEY_BG_VID = "backgroundVideoId";
		/**
		 * Both background-video id columns are in the version 16 group.
		 */
		public static final String KEY_BG_VTYPE = "backgroundVideoType";

		// backgrounds - video
		public static final String KEY_BG_VIDEO = "bgVideo";

		/**
		 * The audio columns were added in version 6, with duration stored as a real number.
		 */
		public static final String KEY_AUDIO_FILE = "audiFile";
		public static final String KEY_AUDIO_TYPE = "audioType";
		public static final String KEY_AUDIO_DURATION = "audioDuration";
		public static final String KEY_AUDIO_METADATA_FILE = "audioMetaFile";

		public static final String KEY_FX_TYPE = "fxType";
		public static final String KEY_FX_PITCH = "fxPitchFactor";
		public static final String KEY_FX_DATA = "fxMetadata";
		/**
		 * Like the fx columns, categoryId is part of the version 6 group.
		 */
		public static final String KEY_CAT_ID = "categoryId";

		// for cloning
		public static final String KEY_CLONE_VIDEO_ID = "clonePrototypeVideoId";
		/**
		 * Clone prototype id, saveState and videoType all join in version 6.
		 */
		public static final String KEY_SAVE_STATE = "saveState";
		public static final String KEY_VIDEO_TYPE = "videoType";

		// statistics
		public static final String KEY_LIKED = "isLiked";
		/**
		 * User counters are integers added in version 6.
		 */
		public static final String KEY_VIEWS = "userViews";
		public static final String KEY_REPORTED = "isReported";
		public static final String KEY_SHARES = "userShares";

		// Linking data to server video
		public static final String KEY_IS_PUBLISHED = "publishStatus";
		/**
		 * publishDate is an integer column from version 6.
		 */
		public static final String KEY_PUBLISH_DATE = "publishDate";
		
		// server counters
		public static final String KEY_SERVER_VIEWS = "serverViews";
		/**
		 * Server counters are integers from the version 9 group.
		 */
		public static final String KEY_SERVER_LIKES = "serverLikes";
		public static final String KEY_SERVER_DOWNLOADS = "serverDownloads";
		public static final String KEY_SERVER_SHARES = "serverShares";
		public static final String KEY_SERVER_REPORTED = "serverReported";
		/**
		 * Stored as an integer in version 9, alongside the server counters.
		 */
		public static final String KEY_LAST_SERVER_SYNC_DATE = "lastServerSyncDate";

		// advertised videos
		public static final String KEY_ADVERTISED = "isAdvertised";

		// current video status
		public static final String KEY_STATE = "state"; 

		// creation meta data: is streaming? which filters? local or from stream?
		public static final String KEY_CREATION_IS_STREAM = "isStreaming";
		/**
		 * isAlphaStream is a version 16 integer.
		 */
		public static final String KEY_CREATION_IS_ALPHA_STREAM = "isAlphaStream";
		/**
		 * filterId and creationSource were added in version 13.
		 */
		public static final String KEY_CREATION_FILTER_ID = "filterId";
		public static final String KEY_CREATION_SOURCE = "creationSource";
		
		/**
		 * storyFeatured and storyPosition come from version 14.
		 */
		public static final String KEY_CREATION_STORY_FEATURED = "storyFeatured";
		public static final String KEY_CREATION_STORY_POSITION = "storyPosition";

		// MIME types
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.galsalio.video";
		/**
		 * Returned by the provider's getType for per-item and collection video URIs.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.galsalio.video";

		/**
		 * Newest first by the integer creation date.
		 */
		public static final String DEFAULT_SORT = KEY_CREATION_DATE + " DESC";

		public static Uri getContentUri(Context context) {
			return Uri.parse("content://" + GalsalioProviderUtil.getAuthority(context) + "/" + TABLE_NAME);
		}

		public static Uri buildVideoUri(String videoHash, Context context) {
			return getContentUri(context).buildUpon().appendPath(videoHash).build();
		}

		/**
		 * Same as the other overload, but on a base URI supplied by the caller.
		 */
		public static Uri buildVideoUri(Uri uri, String videoHash) {
			return uri.buildUpon().appendPath(videoHash).build();
		}

		/**
		 * Reads path segment 1, which fits the table/hash shape only; a bare collection URI has a
		 * single segment, and get(1) throws IndexOutOfBoundsException.
		 */
		public static String getVideoId(Uri uri) {
			return uri.getPathSegments().get(1);
		}

		/** Build table scheme. */
		public static TableBuilder getTable() {
			// Columns are grouped under the schema version passed to sinceVersion. The table
			// starts at 5, and the last group, 16, equals GalsalioProvider.DATABASE_VERSION. Defaults
			// set here: publishStatus 0, saveState YES, videoType USER, storyFeatured 0,
			// storyPosition -1, and both stream flags 0.
			return new TableBuilder()
				.sinceVersion(5)
				.other(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT")
				.text(KEY_VIDEO_ID)
				.text(KEY_VIDEO_HD).text(KEY_VIDEO_SD).text(KEY_VIDEO_SHARE)
				.text(KEY_VIDEO_LOCAL).text(KEY_LOCATION).real(KEY_LATITUDE)
				.real(KEY_LONGITUDE).integer(KEY_CREATION_DATE)
				.text(KEY_THUMBNAIL).text(KEY_BG_IMAGE).text(KEY_CHAR_IMAGE)
				.text(KEY_TITLE) // title
				.text(KEY_STATE)

			// new fields in v6
			.sinceVersion(6)
				.text(KEY_BUNDLE_ID).text(KEY_STORY_ID).text(KEY_BG_ID)
				.text(KEY_BG_TYPE).text(KEY_AUDIO_FILE).text(KEY_AUDIO_TYPE)
				.real(KEY_AUDIO_DURATION).text(KEY_AUDIO_METADATA_FILE)
				.text(KEY_FX_TYPE).real(KEY_FX_PITCH).text(KEY_FX_DATA)
				.text(KEY_CAT_ID).text(KEY_CLONE_VIDEO_ID).integer(KEY_LIKED)
				.integer(KEY_VIEWS) // nr of views (user)
				.integer(KEY_REPORTED).integer(KEY_SHARES)
				.integer(KEY_IS_PUBLISHED, 0).integer(KEY_PUBLISH_DATE)
				.text(KEY_SAVE_STATE, "YES").text(KEY_VIDEO_TYPE, "USER")
				.text(KEY_TAGS) // video search tags
				.text(KEY_EXTRA_DATA)

			// version 7
			.sinceVersion(7)
				.text(KEY_BUNDLE_NAME)
				.text(KEY_STORY_NAME)

			// version 8
			.sinceVersion(8)
				.text(KEY_REST_API_URL)

			// version 9
			.sinceVersion(9)
				.integer(KEY_SERVER_VIEWS)
				.integer(KEY_SERVER_LIKES)
				.integer(KEY_SERVER_DOWNLOADS)
				.integer(KEY_SERVER_SHARES)
				.integer(KEY_SERVER_REPORTED)
				.integer(KEY_LAST_SERVER_SYNC_DATE)

			// version10
			.sinceVersion(10)
				.text(KEY_USER_NAME)
				.text(KEY_USER_ID)

			// version11
			.sinceVersion(11)
				.text(KEY_ADVERTISED)

			// version13
			.sinceVersion(13)
				.text(KEY_CREATION_FILTER_ID)
				.text(KEY_CREATION_SOURCE)

			// version 14
			.sinceVersion(14)
				.integer(KEY_CREATION_STORY_FEATURED, 0)
				.integer(KEY_CREATION_STORY_POSITION, -1)

			// version 16
			.sinceVersion(16)
				.integer(KEY_CREATION_IS_STREAM, 0)
				.integer(KEY_CREATION_IS_ALPHA_STREAM, 0)
				.text(KEY_ALPHA_LINK)

				.text(KEY_BG_ORIENTATION)
				.text(KEY_BG_VIDEO)
				.text(KEY_BG_VID)
				.text(KEY_BG_VTYPE);
		}
	}

	
	
	
	/**
	 * Like records per video, keyed by the same hash column name as Video, so a video's hash
	 * selects its like rows; the provider serves them under the videolikerdata path.
	 */
	public static final class VideoLikerData implements BaseColumns {

		public static final String TABLE_NAME = "videolikerdata";

		public static final String KEY_ID = _ID;

		/**
		 * Per-item URIs for this table are matched on this column.
		 */
		public static final String KEY_VIDEO_ID = "hash"; // uniq id for video
		public static final String KEY_LIKER_UNAME = "likerUname";
		public static final String KEY_LIKE_TIME = "likeTimestamp";
		public static final String KEY_LIKE_TYPE = "likeType";
		/**
		 * Integer column with a default of 1, like likeType.
		 */
		public static final String KEY_LIKE_COUNT = "likeCount";

		// MIME types
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.galsalio.videolikerdata";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.galsalio.videolikerdata";

		/**
		 * Most recent likes first by the integer likeTimestamp.
		 */
		public static final String DEFAULT_SORT = KEY_LIKE_TIME + " DESC";

		public static Uri getContentUri(Context context) {
			return Uri.parse("content://" + GalsalioProviderUtil.getAuthority(context) + "/" + TABLE_NAME);
		}

		/**
		 * Returns path segment 1, the hash in a videolikerdata/<hash> URI; a URI without that
		 * segment throws.
		 */
		public static String getVideoId(Uri uri) {
			return uri.getPathSegments().get(1);
		}

		/**
		 * The whole table is one version 12 group with no later additions; likeType and likeCount
		 * default to 1.
		 */
		public static TableBuilder getTable() {
			return new TableBuilder()
				.sinceVersion(12)
				.other(_ID, "INTEGER PRIMARY KEY AUTOINCREMENT")
				.text(KEY_VIDEO_ID)
				.text(KEY_LIKER_UNAME)
				.integer(KEY_LIKE_TIME)
				.integer(KEY_LIKE_TYPE, 1)
				.integer(KEY_LIKE_COUNT, 1);
		}
	}
}
