/*
 * Runs a content provider over SQLite tables for videos, video likes, conversations and messages,
 * plus a search-suggestion endpoint served by the shared VideoTagSearch instead of the database.
 * Each entry point resolves its URI through one lazily built static UriMatcher.
 * buildSimpleSelection then turns table URIs into a table plus an optional id clause, and query
 * and update share it, while insert and delete use their own per-code branches. Database writes
 * notify observers of the affected URI. applyBatch wraps a list of operations in one transaction
 * on the helper's writable database.
 */
package com.galsalio.sdk.db;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.galsalio.sdk.db.util.SelectionBuilder;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.search.VideoTagSearch;

import java.util.ArrayList;
import java.util.List;

/**
 * Galsalio content provider, uses {@link GalsalioTable} to cache video info.
 * 
 */
public class GalsalioProvider extends ContentProvider {

	public static final String TAG = DefaultLogger.makeLogTag(GalsalioProvider.class);


	public static final String DATABASE_NAME = "zoobecam.db";

	/**
	 * Equals the highest sinceVersion used in the GalsalioTable schemas (16). Raise it together with
	 * any new version group there.
	 */
	public static final int DATABASE_VERSION = 16;


	/**
	 * Set in onCreate, and every data method, query included, takes the writable database from it.
	 */
	private VideoDatabase mOpenHelper;

	/**
	 * Match codes returned by the UriMatcher; they only need to be distinct, and each collection
	 * code has a per-item sibling for the same path plus one segment.
	 */
	private static final int VIDEO 			= 20;
	private static final int VIDEO_ID 		= 21;

	private static final int TAGS = 22;
	private static final int TAGS_SEARCHTERM = 23;

	private static final int VIDEOLIKER = 24;
	private static final int VIDEOLIKER_ID = 25;
	private static final int CONVERSATION = 26;
	private static final int MESSAGE = 27;
	private static final int CONVERSATION_ID = 28;
	private static final int MESSAGE_ID = 29;

	/**
	 * Built once per process by getUriMatcher and shared by all provider instances; it is read and
	 * written only under the class lock.
	 */
	private static UriMatcher CACHED_URI_MATCHER;
	private UriMatcher getUriMatcher() {
		synchronized (GalsalioProvider.class) {
			if (CACHED_URI_MATCHER != null) {
				return CACHED_URI_MATCHER;
			} else {
				DefaultLogger.d(TAG, "getUriMatcher - creating Uri matcher");
				CACHED_URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
				CACHED_URI_MATCHER.addURI(getAuthority(this.getContext()), GalsalioTable.Video.TABLE_NAME.toLowerCase(), VIDEO);
				CACHED_URI_MATCHER.addURI(getAuthority(this.getContext()), GalsalioTable.Video.TABLE_NAME.toLowerCase() + "/*", VIDEO_ID);

				// The search framework asks for suggestions at search_suggest_query and appends
				// the typed text as one more segment, which matches TAGS_SEARCHTERM.
				CACHED_URI_MATCHER.addURI(getAuthority(this.getContext()), SearchManager.SUGGEST_URI_PATH_QUERY, TAGS);
				CACHED_URI_MATCHER.addURI(getAuthority(this.getContext()), SearchManager.SUGGEST_URI_PATH_QUERY + "/*", TAGS_SEARCHTERM);

				CACHED_URI_MATCHER.addURI(getAuthority(this.getContext()), GalsalioTable.VideoLikerData.TABLE_NAME.toLowerCase(), VIDEOLIKER);
				CACHED_URI_MATCHER.addURI(getAuthority(this.getContext()), GalsalioTable.VideoLikerData.TABLE_NAME.toLowerCase() + "/*", VIDEOLIKER_ID);

				CACHED_URI_MATCHER.addURI(getAuthority(this.getContext()), "conversations".toLowerCase(), CONVERSATION);
				CACHED_URI_MATCHER.addURI(getAuthority(this.getContext()), "messages".toLowerCase(), MESSAGE);
				CACHED_URI_MATCHER.addURI(getAuthority(this.getContext()), "conversations".toLowerCase() + "/*", CONVERSATION_ID);
				CACHED_URI_MATCHER.addURI(getAuthority(this.getContext()), "messages".toLowerCase() + "/*", MESSAGE_ID);

				return CACHED_URI_MATCHER;
			}
		}
	}

	@Override
	public boolean onCreate() {
		// Returns true unconditionally, since no failure is checked here.
		mOpenHelper = VideoDatabase.getInstance(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Collection codes map to dir MIME types and per-item codes to item types; both tag URIs
		// have no type here and throw, like any unmatched URI.
		final int match = getUriMatcher().match(uri);
		switch (match) {
			case VIDEO:
				return GalsalioTable.Video.CONTENT_TYPE;
			case VIDEO_ID:
				return GalsalioTable.Video.CONTENT_ITEM_TYPE;
			case VIDEOLIKER_ID:
				return GalsalioTable.VideoLikerData.CONTENT_ITEM_TYPE;
			case VIDEOLIKER:
				return GalsalioTable.VideoLikerData.CONTENT_TYPE;

			case CONVERSATION_ID:
				return "vnd.android.cursor.item/vnd.galsalio.conversations";
			case CONVERSATION:
				return "vnd.android.cursor.dir/vnd.galsalio.conversations";
			case MESSAGE_ID:
				return "vnd.android.cursor.item/vnd.galsalio.messages";
			case MESSAGE:
				return "vnd.android.cursor.dir/vnd.galsalio.messages";
		}
		throw new IllegalArgumentException("Unsupported URI " + uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase mDB = mOpenHelper.getWritableDatabase();
		long rowID;
		int matchUri = getUriMatcher().match(uri);
		switch (matchUri) {

			case VIDEO:

				// SQLiteDatabase.insert returns -1 on failure, so the rowID > 0 check treats that
				// as a miss and falls through to the SQLException at the end.
				rowID = mDB.insert(GalsalioTable.Video.TABLE_NAME, GalsalioTable.Video.TABLE_NAME, values);
				if (rowID > 0) {
					Uri videoUri = ContentUris.withAppendedId(GalsalioTable.Video.getContentUri(getContext()), rowID);
					getContext().getContentResolver().notifyChange(videoUri, null);
					return videoUri;
				}
				break;

			case TAGS:
				// Tags skip SQLite: the value under SUGGEST_COLUMN_TEXT_1 goes to the shared
				// VideoTagSearch, the request URI itself comes back, and no change is notified.
				String tag_val = values.getAsString(SearchManager.SUGGEST_COLUMN_TEXT_1);
				GalsalioProviderUtil.TAG_SEARCH.addTag(tag_val);
				return uri;

			case VIDEOLIKER:
				rowID = mDB.insert(GalsalioTable.VideoLikerData.TABLE_NAME, GalsalioTable.VideoLikerData.TABLE_NAME, values);
				if (rowID > 0) {
					Uri videoLikerUri = ContentUris.withAppendedId(GalsalioTable.VideoLikerData.getContentUri(getContext()), rowID);
					getContext().getContentResolver().notifyChange(videoLikerUri, null);
					return videoLikerUri;
				}
				break;

			case CONVERSATION:
				rowID = mDB.insert("conversations", "conversation", values);
				if (rowID > 0) {
					Uri convUri = ContentUris.withAppendedId(ChatTable.Conversation.getContentUri(getContext()), rowID);
					getContext().getContentResolver().notifyChange(convUri, null);
					return convUri;
				}
				break;

			case MESSAGE:
				rowID = mDB.insert("messages", "message", values);
				if (rowID > 0) {
					Uri messUri = ContentUris.withAppendedId(ChatTable.Message.getContentUri(getContext()), rowID);
					getContext().getContentResolver().notifyChange(messUri, null);
					return messUri;
				}
				break;
		}
		// Reached for an unmatched URI, for TAGS_SEARCHTERM and every per-item URI, and for any
		// failed table insert.
		throw new SQLException("Failed to insert row into " + uri);
	}

	public static Uri getTagsUri(Context context) {
		Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(GalsalioProvider.getAuthority(context)).appendPath(SearchManager.SUGGEST_URI_PATH_QUERY).build();
		return uri;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] allValues) {
		// Only TAGS is batched, handing all collected tags to VideoTagSearch in one addTags call;
		// every other URI writes nothing and returns 0.
		int match = getUriMatcher().match(uri);
		switch (match) {
			case TAGS:
				List<String> tags = new ArrayList<String>();
				for (ContentValues values : allValues) {
					String tag_val = values.getAsString(SearchManager.SUGGEST_COLUMN_TEXT_1);
					// Values without a tag are skipped, so the count is the number of tags passed
					// on, e.g. three values with one missing the key return 2.
					if (tag_val != null) {
						tags.add(tag_val);
					}
				}
				GalsalioProviderUtil.TAG_SEARCH.addTags(tags);
				return tags.size();
		}
		return 0;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = null;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		SelectionBuilder selectionBuilder;
		int match = getUriMatcher().match(uri);
		switch (match) {

			case VIDEO:
				// Collection URIs apply the caller's selection on top of the table; the per-item
				// cases below ignore selection and selectionArgs and use only the id clause from
				// buildSimpleSelection.
				selectionBuilder = buildSimpleSelection(uri);
				c = selectionBuilder.where(selection, selectionArgs).query(db, projection, sortOrder);
				break;

			case VIDEO_ID:
				selectionBuilder = buildSimpleSelection(uri);
				c = selectionBuilder.query(db, projection, sortOrder);
				break;

			case VIDEOLIKER:
				selectionBuilder = buildSimpleSelection(uri);
				c = selectionBuilder.where(selection, selectionArgs).query(db, projection, sortOrder);
				break;

			case VIDEOLIKER_ID:
				selectionBuilder = buildSimpleSelection(uri);
				c = selectionBuilder.query(db, projection, sortOrder);
				break;

			case CONVERSATION:
				selectionBuilder = buildSimpleSelection(uri);
				c = selectionBuilder.where(selection, selectionArgs).query(db, projection, sortOrder);
				break;

			case MESSAGE:
				selectionBuilder = buildSimpleSelection(uri);
				c = selectionBuilder.where(selection, selectionArgs).query(db, projection, sortOrder);
				break;

			case CONVERSATION_ID:
				selectionBuilder = buildSimpleSelection(uri);
				c = selectionBuilder.query(db, projection, sortOrder);
				break;

			case MESSAGE_ID:
				selectionBuilder = buildSimpleSelection(uri);
				c = selectionBuilder.query(db, projection, sortOrder);
				break;

			case TAGS:
				// A suggestion query with no term gives an empty cursor that still has the three
				// suggestion columns.
				c = new MatrixCursor(SUGGESTION_COLUMNS, 0);
				break;
			case TAGS_SEARCHTERM:
				// Lower-casing here means "Cat" and "cat" reach searchTags as the same term.
				String searchTerm = uri.getLastPathSegment().toLowerCase();
				List<VideoTagSearch.SearchResult> tagSearchOut = GalsalioProviderUtil.TAG_SEARCH.searchTags(searchTerm);
				// Row ids are numbered in result order from 1, e.g. two results give rows (1,
				// displayVal, searchVal) and (2, displayVal, searchVal); searchVal fills the
				// intent data id column returned with the picked suggestion.
				int id = 1;
				MatrixCursor newMatrixCursor = new MatrixCursor(SUGGESTION_COLUMNS, tagSearchOut.size());
				for (VideoTagSearch.SearchResult resTag : tagSearchOut) {
					newMatrixCursor.newRow().add(id++).add(resTag.displayVal).add(resTag.searchVal);
				}
				c = newMatrixCursor;
				break;

			default:
				// Unknown URIs are logged and the method returns null rather than throwing.
				DefaultLogger.e(TAG, "SQL query error", new IllegalArgumentException("Unknown URI " + uri));
		}

		return c;
	}

	/** Columns Search result cursor returns. */
	private static final String[] SUGGESTION_COLUMNS = { BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID };

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase mDB = mOpenHelper.getWritableDatabase();
		// For per-item URIs the id clause from buildSimpleSelection is combined with the caller's
		// selection; an unknown or tag URI yields null here, so 0 is returned and nothing is
		// notified.
		SelectionBuilder selectionBuilder = buildSimpleSelection(uri);
		if (selectionBuilder == null) {
			return 0;
		} else {
			int res = selectionBuilder.where(selection, selectionArgs).update(mDB, values);
			// Observers are notified even when no row changed.
			getContext().getContentResolver().notifyChange(uri, null);
			return res;
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int res = 0;
		SQLiteDatabase mDB = mOpenHelper.getWritableDatabase();
		DefaultLogger.d(TAG, "match uri " + uri + " = " + getUriMatcher().match(uri));
		switch (getUriMatcher().match(uri)) {
			// Per-item deletes compare the path segment with the id column and ignore the caller's
			// selection; collection deletes pass selection straight through, so a null selection
			// removes every row of the table.
			case VIDEO_ID:
				res = mDB.delete(GalsalioTable.Video.TABLE_NAME, GalsalioTable.Video.KEY_VIDEO_ID + "=?", new String[] { GalsalioTable.Video.getVideoId(uri) });
				break;
			case VIDEO:
				res = mDB.delete(GalsalioTable.Video.TABLE_NAME, selection, selectionArgs);
				break;
			case VIDEOLIKER_ID:
				res = mDB.delete(GalsalioTable.VideoLikerData.TABLE_NAME, GalsalioTable.VideoLikerData.KEY_VIDEO_ID + "=?", new String[] { GalsalioTable.VideoLikerData.getVideoId(uri) });
				break;
			case VIDEOLIKER:
				res = mDB.delete(GalsalioTable.VideoLikerData.TABLE_NAME, selection, selectionArgs);
				break;
			case CONVERSATION_ID:
				res = mDB.delete("conversations", ChatTable.Conversation.KEY_CONVERSATION_ID + " = ?",
						new String[] { ChatTable.Conversation.getConversationId(uri) });
				break;
			case MESSAGE_ID:
				res = mDB.delete("messages", ChatTable.Message.KEY_MESSAGE_ID + " = ?",
						new String[] { ChatTable.Message.getMessageId(uri) });
				break;
			case CONVERSATION:
				res = mDB.delete("conversations", selection, selectionArgs);
				break;
			case MESSAGE:
				res = mDB.delete("messages", selection, selectionArgs);
				break;
			default:
				// Unlike query and update, delete throws for an unknown URI, and that includes
				// both tag URIs.
				throw new IllegalArgumentException("Unknown URL " + uri);
		}
		// Notification is sent even when zero rows were deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return res;
	}

	private SelectionBuilder buildSimpleSelection(Uri uri) {

		SelectionBuilder builder = new SelectionBuilder();
		int match = getUriMatcher().match(uri);

		String id = null;
		switch (match) {

			case VIDEO_ID:
				id = GalsalioTable.Video.getVideoId(uri);
				return builder.table(GalsalioTable.Video.TABLE_NAME).where(GalsalioTable.Video.KEY_VIDEO_ID + "=?", id);

			case VIDEO:
				return builder.table(GalsalioTable.Video.TABLE_NAME);

			case VIDEOLIKER_ID:
				id = GalsalioTable.VideoLikerData.getVideoId(uri);
				return builder.table(GalsalioTable.VideoLikerData.TABLE_NAME).where(GalsalioTable.VideoLikerData.KEY_VIDEO_ID + "=?", id);

			case VIDEOLIKER:
				return builder.table(GalsalioTable.VideoLikerData.TABLE_NAME);

			case CONVERSATION_ID:
				id = ChatTable.Conversation.getConversationId(uri);
				return builder.table("conversations").where(ChatTable.Conversation.KEY_CONVERSATION_ID + " = ?", id);

			case MESSAGE_ID:
				id = ChatTable.Message.getMessageId(uri);
				return builder.table("messages").where(ChatTable.Message.KEY_MESSAGE_ID + " = ?", id);

			case CONVERSATION:
				return builder.table("conversations");

			case MESSAGE:
				return builder.table("messages");

			default:
				DefaultLogger.e(TAG, "selectionbuilder : unknown uri - " + uri, new SQLException("Unknown URI " + uri));
				return null;
		}
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// If any apply call throws, setTransactionSuccessful is skipped and endTransaction in the
		// finally block rolls back the whole batch. Change notifications from insert, update and
		// delete still go out as each operation runs, before the commit.
		db.beginTransaction();
		try {
			final int numOperations = operations.size();
			final ContentProviderResult[] results = new ContentProviderResult[numOperations];
			for (int i = 0; i < numOperations; i++) {
				// Passing the partly filled results array lets an operation back-reference rows
				// produced earlier in the same batch.
				results[i] = operations.get(i).apply(this, results, i);
			}
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Delegates so the provider and the table helpers build URIs from the same package-based
	 * authority.
	 */
	public static String getAuthority(Context context) {
		return GalsalioProviderUtil.getAuthority(context);
	}

	/**
	 * The same instance the provider feeds on tag inserts and searches on tag queries.
	 */
	public static VideoTagSearch getVideoTagSearch() {
		return GalsalioProviderUtil.TAG_SEARCH;
	}

}
