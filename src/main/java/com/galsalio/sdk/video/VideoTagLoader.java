/*
 * Keeps the tag vocabulary used by the tag search and a comma separated cache file of it in step.
 * loadTags reads from the file while the cache time stamp is under an hour old, and otherwise asks
 * the server, whose reply returns through onTags. Both paths run UpdateCacheTask on one shared
 * single-thread executor. The task fills an empty search from the file, then applies the server's
 * new and deleted tags to the search and rewrites the file. Story tags take a separate callback
 * that only parses and forwards them.
 */
package com.galsalio.sdk.video;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.galsalio.sdk.config.GalsalioConfiguration;
import com.galsalio.sdk.content.VideoRestAPI;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.GalsalioProviderUtil;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.search.ValidatedTags;
import com.galsalio.sdk.search.VideoTagSearch;
import com.galsalio.sdk.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads video tags from the server, keeps them in a comma separated cache file
 * and feeds them into the tag search.
 */
public class VideoTagLoader implements VideoRestAPI.IOnTagsListener {

	public final static String TAG = "VideoTagLoader";
	
	private static final String PREFS_KEY_TAGS_CACHE_TIME = "tagsCacheTime";
	/**
	 * One hour in milliseconds, compared against the time stamp that saveCacheFile writes after a
	 * successful write.
	 */
	private static final long EXPIRY_TIME = 60*60*1000;
	
	/** enable/disable testing methods */
	private static final boolean testMode = false;
	
	private SharedPreferences prefs = null;
	private Context context; 
	private VideoRestAPI restApi;
	private VideoTagSearch tagSearch;
	
	/**
	 * Static and single-threaded, so UpdateCacheTask runs from every loader run one after another
	 * and two merges do not read and rewrite the file at the same time.
	 */
	private static Executor executor = Executors.newSingleThreadExecutor();
		
	private File tagCacheFile;
	
	public interface StoryTagListener {
		void onTagsLoaded(List<String> list);
	}
	
	public VideoTagLoader(Context context) {
		this.context = context;
		
		GalsalioConfiguration config = GalsalioContext.config();
		prefs = config.getSharedPrefs(context);
		restApi = new VideoRestAPI(config.generateNetworkConfig());
    	
		tagCacheFile = config.getVideoTagsCache(context);
		
		this.tagSearch = GalsalioProviderUtil.TAG_SEARCH;

		// Story tags are read only from the "tags" key, are neither cached nor inserted into the
		// search, and reach the listener only when at least one was parsed.
		mStoryTagLoadCallback = new VideoRestAPI.IOnTagsListener() {
			@Override
			public void onTags(String response) {
				if (response != null && response.length() > 0) {
					List<String> stay = parseNewTags(response);
					if(stay.size() > 0 && mStoryTagListener != null)
						mStoryTagListener.onTagsLoaded(stay);
				}
			}
		};
	}
	
	private StoryTagListener mStoryTagListener;
	private VideoRestAPI.IOnTagsListener mStoryTagLoadCallback;
	// register callback to get notified if story tags were loaded
	public VideoTagLoader(Context context, StoryTagListener listener) {
		// Delegating first sets tagSearch, which the emptiness check below needs.
		this(context);
		mStoryTagListener = listener;
		
		/** if the tag search is empty, read tags from file to init the search */
		if(this.tagSearch != null && this.tagSearch.isEmpty())
			insertTags(readCacheFile());
	}
	
	/**
	 * Deletes the cache file and resets the cache time
	 */
	public void deleteCachedTags() {
		// The time stamp is removed only when the delete succeeds; a missing file still forces a
		// network load, because loadTags treats it as time 0.
		boolean deleted = tagCacheFile.delete();
		if (deleted) {
			prefs.edit().remove(PREFS_KEY_TAGS_CACHE_TIME).apply();
		}
	}
	
	public void loadTags(String categoryId) {
		
		// Example: saved 30 minutes ago gives 1,800,000 ms < 3,600,000, so the file path is taken;
		// a missing file resets this to 0, which always passes the expiry and is also the value
		// handed to getTags.
		long lastTagLoad = prefs.getLong(PREFS_KEY_TAGS_CACHE_TIME, 0);
		if (!tagCacheFile.exists()) {
			lastTagLoad = 0;
		}
		
		if (System.currentTimeMillis() - lastTagLoad < EXPIRY_TIME) {
			
			if(tagSearch.isEmpty()) {
				DefaultLogger.i(TAG, "skipping loading tags from network, load directly from file");
				// With no parameter the task sees no server tags, so it only fills the empty
				// search from the file and does not rewrite it.
				new UpdateCacheTask().executeOnExecutor(executor);
			} else {
				DefaultLogger.w(TAG, "tags already added from file, no network update needed, doing nothing");
			}
			
		} else {
			DefaultLogger.i(TAG, "loadTags - from network");
			// This loader is the listener, so the reply arrives in onTags below.
			restApi.getTags(lastTagLoad, categoryId, this);
		}
	}
	
	public void loadStoryTags(String sceneId) {
		restApi.getStoryTags(0, sceneId, mStoryTagLoadCallback);
	}
	
	@Override
	public void onTags(String response) {
		DefaultLogger.d(TAG, "onTags - merge network tags with cached tags and save");
		// The raw response is the task's only parameter; parsing happens off the calling thread.
		new UpdateCacheTask().executeOnExecutor(executor, response);
	}

	private List<String> readCacheFile() {
		if (!tagCacheFile.exists())
			return new ArrayList<String>(0);
		
		String tagFileContent = FileUtils.readFile(tagCacheFile);
		// Splitting on commas reverses the TextUtils.join in saveCacheFile; Arrays.asList returns
		// a fixed-size list, so callers copy it before adding.
		return Arrays.asList(tagFileContent.split(","));
	}
	
	private void saveCacheFile(List<String> tags) {
		boolean saved = FileUtils.writeFile(tagCacheFile, TextUtils.join(",", tags));
		// The time stamp is updated only after a successful write, so a failed write leaves the
		// old time and a later loadTags may go to the network again.
		if (saved)
			prefs.edit().putLong(PREFS_KEY_TAGS_CACHE_TIME, System.currentTimeMillis()).apply();
	}
	
	private void insertTags(List<String> tags) {
		if (tags == null || tags.isEmpty()) return;
		tagSearch.addTags(tags);
	}
	
	private void deleteTags(List<String> tags) {
		if (tags == null || tags.isEmpty()) return;
		tagSearch.removeTags(tags);
	}
	
	private List<String> parseNewTags(String response) {
		return parseJsonTags(response, "tags");
	}
	
	private List<String> parseDeletedTags(String response) {
		return parseJsonTags(response, "deleted");
	}
	
	/**
	 * A null response, malformed JSON or a missing key all give an empty list, which callers treat
	 * as "no change".
	 */
	private List<String> parseJsonTags(String response, String key) {

		// no response, empty list
		if (response == null) {
			return new ArrayList<String>(0);
		}
		
		try {
			JSONObject json 		= new JSONObject(response);
			JSONArray tagArr 		= json.getJSONArray(key);
			List<String> tagList 	= new ArrayList<String>(tagArr.length());
			
			for (int i = 0; i < tagArr.length(); i++) {
				tagList.add(tagArr.getString(i));
			}
			
			return tagList;
			
		} catch (JSONException e) {
			// something went wrong, empty list
			return new ArrayList<String>(0);
		}
	}

	private class UpdateCacheTask extends AsyncTask<String, Void, Void> {
		
		@Override
		protected Void doInBackground(String... params) {
			
			boolean serverTagsAvailable = false;
			
			List<String> serverNewTags = null;
			List<String> serverDeleteTags = null;

			// With no response (the file-only path) both server lists stay null and
			// serverTagsAvailable stays false.
			if (params.length != 0 && params[0] != null) {
				serverNewTags = parseNewTags(params[0]);
				serverDeleteTags = parseDeletedTags(params[0]);
				
				serverTagsAvailable = !serverNewTags.isEmpty() || !serverDeleteTags.isEmpty();
			}
			
			/** if the tag search is empty, read tags from file to init the search */
			List<String> cacheTags = null;
			// The file is read here only when the search is empty; otherwise it is read below, and
			// only if the server sent changes.
			boolean treeIsEmpty = tagSearch.isEmpty();
			if(treeIsEmpty) {
				cacheTags = readCacheFile(); 
				insertTags(cacheTags);
			}
			
			DefaultLogger.d(TAG, String.format("Update Cache: network tags new=%d deleted=%d update=%b // tree empty=%b cached=%d", 
					serverNewTags == null ? 0 : serverNewTags.size(),
					serverDeleteTags == null ? 0 : serverDeleteTags.size(),
					serverTagsAvailable, treeIsEmpty, cacheTags == null ? -1 : cacheTags.size()
				));
			
			if (serverTagsAvailable) {
				
				insertTags(serverNewTags);
				deleteTags(serverDeleteTags);
				
				if(cacheTags == null)
					cacheTags = readCacheFile(); 
				
				// Copied into an ArrayList because readCacheFile may return a fixed-size list.
				// Example: cache [a,b], new [c], deleted [a] gives [b,c].
				List<String> mergedTags = new ArrayList<String>(cacheTags);
				mergedTags.addAll(serverNewTags);
				mergedTags.removeAll(serverDeleteTags);
				
				saveCacheFile(mergedTags);
			}
			
			return null;
		}
	}
	
	public ValidatedTags validateTags(String tags) {
		ValidatedTags tagList = tagSearch.validateTags(tags);
		DefaultLogger.d(TAG, "validate Tags " + tags + " === " + tagList.toString());
		return tagList;
	}
}
