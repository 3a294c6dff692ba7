/*
 * Holds the parsed content JSON (bundles, categories, related-story links) and turns it into
 * lookups the app can use. After parsing, addBaseUrlToAll prefixes image urls, and prepare fills
 * the id maps for bundles and stories, attaches related stories, reads each story's last access
 * time from preferences, gives never-accessed stories made-up times below all real ones, and flags
 * stories that have a task in the stored tasks data. getBundle, getStory and getStories read the
 * maps, so they return nothing useful until prepare has run. chooseInitialBundleId is a standalone
 * static pick of the starting bundle.
 */
package com.galsalio.sdk.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galsalio.sdk.content.AppStatePersistence;
import com.galsalio.sdk.content.db.ContentJSONParser;
import com.galsalio.sdk.content.util.ImageSizeUtil;
import com.galsalio.sdk.db.TasksDatabase;
import com.galsalio.sdk.json.JsonProperty;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.video.StoryGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class ContentJSONModel {
	public static final String TAG = DefaultLogger.makeLogTag(ContentJSONModel.class);

	// from json model
	@JsonProperty public String baseUrl;
	@JsonProperty public int schemaVersion;
	@JsonProperty public int nuevoContenido;
	@JsonProperty public List<CharBundle> bundles;
	@JsonProperty public List<BundleFeature> features;
	@JsonProperty public List<CharCategory> categories;
	@JsonProperty public List<RelatedStory> storyIds;
	@JsonProperty public List<StoryGroup> groups;
	
	public boolean newStuff = false;
	
	/**
	 * Filled by prepare and keyed by story id; a later story with the same id replaces the earlier
	 * entry.
	 */
	public Map<Integer, CharStory> storiesMap = new HashMap<Integer, CharStory>(4);
	public Map<Integer, CharBundle> bundlesMap = new HashMap<Integer, CharBundle>(4);

	/** Called after parsing to add base url to all images */
	public void addBaseUrlToAll(ImageSizeUtil imgSize) {
		if (baseUrl != null) {
			for (CharBundle b : bundles) {
				b.addBaseUrl(baseUrl, imgSize);
			}
		}
	}
	
	/** Get the bundle with the specified id */
	public CharBundle getBundleById(int id) {
		if (bundles == null) return null;
		
		// The map stays empty until prepare runs, so before that the bundle list is scanned
		// instead.
		if (bundlesMap == null || bundlesMap.isEmpty()) {
			// must search the list
			for (CharBundle b : bundles) {
				if (b.getId() == id)
					return b;
			}
		} else {
			return getBundle(id);
		}
		return null;
	}
	
	public CharBundle getBundle(int bundleId) {
		return bundlesMap.get(bundleId);
	}
	
	public CharStory getStory(int id) {
		return storiesMap.get(id);
	}
	
	public Collection<CharStory> getStories() {
		return storiesMap.values();
	}
	
	public List<CharStory> getAllStories() {
		// Built from the bundle list rather than the maps, so it works before prepare and keeps
		// bundle then story order, duplicates included.
		List<CharStory> list = new ArrayList<CharStory>();
		for (CharBundle b : bundles) {
			List<CharStory> storyList = b.getStories();
			list.addAll(list.size(), storyList);
		}
		return list;
	}
	
	/**
	 * Checks if the bundle belongs to any of the categories
	 */
	public boolean isBundleAssignedToCategory(int bundleId) {
		// Scans every bundle of every category and stops at the first id match.
		for (CharCategory c : this.categories) {
			for(CharBundle b : c.getAllBundles()) {
				if (b.getId() == bundleId) {
					return true;
				}
			}
		}
		return false;
	}

	
	/**
	 * Example: bundles [id 3 owned, id 5 autoLoad] with preferred 7 finds no match and returns 5;
	 * with preferred 3 it returns 3.
	 */
	public static int chooseInitialBundleId(List<CharBundle> bundles, boolean hasPreferredBundleId, int preferredBundleId) {
		final String TAG = "Galsalio.Bundle";
		
		if (!bundles.isEmpty()) {
			// use preferred bundle if it exists and is owned
			if (hasPreferredBundleId) {
				for (CharBundle b : bundles) {
					if (b.getId() == preferredBundleId) {
						if (b.isOwned()) {
							return preferredBundleId;
						}
						// A matching but unowned bundle is only logged; the scan goes on and then
						// falls through to the autoLoad choice.
						DefaultLogger.w(TAG, "Selected bundle is not owned!");
					}
				}
			}
			
			// otherwise choose the first bundle with autoLoad
			for (CharBundle b : bundles) {
				if (b.autoLoad) {
					return b.getId();
				}
			}
			//if we still could not find one, choose the first one we come across that is not locked
			for (CharBundle b : bundles) {
				if(b.isOwned()){
				    return b.getId();
				}
			}
			DefaultLogger.e(TAG, "Could not find owned bundle in list!");
		}	
		// Reached on an empty list or when nothing is owned, so the caller gets its preferred id
		// back unchecked.
		return preferredBundleId;
	}
	
	/** Prepare content for use by the app. */
	public void prepare(SharedPreferences prefs, Context ctx) {
		
	   	// Cleared so that calling prepare again drops entries from earlier content.
	   	bundlesMap.clear();
	   	storiesMap.clear();
	   	
	   	final String prefKey = "age_gate";
		// Ends as the lowest stored access time of all stories; since never-accessed stories read
		// 0, it is 0 or less whenever one exists.
		long smallestLastAccessTime = Long.MAX_VALUE;

		if (bundles != null) {
			for (int bcount = 0; bcount < bundles.size(); bcount++) {

				CharBundle b = bundles.get(bcount);
				if (b != null) {
					bundlesMap.put(b.getId(), b);

					ArrayList<CharStory> bundleStories = (ArrayList<CharStory>) b.getStories();
					for (CharStory st : bundleStories) {
						if (st != null) {
							
							st.setBundleId(b.getId());
							st.setPremium(b.isPremium());

							String prefLastAccess = "story_" + st.getId();
							// A missing key reads as 0, which the later loops treat as never
							// accessed.
							st.lastAccessTime = prefs.getLong(prefLastAccess, 0);
							storiesMap.put(st.getId(), st);
							
							if (st.lastAccessTime < smallestLastAccessTime)
								smallestLastAccessTime = st.lastAccessTime;
							
							if (st.nodeAnimation) {
								DefaultLogger.d(TAG, "video background story found");
							}
						}
					}
				}
			}
		}
		
		// add list of related ids
		if(storyIds != null){
			for(RelatedStory relatedStory : storyIds){
				CharStory s = storiesMap.get(relatedStory.getStoryId());
				if(s != null){
					s.setRelatedStories(relatedStory.getRelatedStories());
				}
			}
		}

		List<CharBundle> filteredBundles = new ArrayList<CharBundle>();

        // filter
        for (CharBundle b : bundles != null ? bundles : new ArrayList<CharBundle>()) {
			// Defaults to 12 when no age gate has been saved.
			int ageGate = prefs.getInt(prefKey, 12);
			
			// skip if over age gate
			if (b.shouldShowInBundleBar(ageGate)) {
				filteredBundles.add(b);
			}
		}
        
        // fix bundle order
        AppStatePersistence statePersistence = new AppStatePersistence(prefs);
        // The saved order decides which unvisited stories get the higher made-up times below.
        filteredBundles = CharCategory.orderBundles(filteredBundles, statePersistence.getBundleOrder());
        
        // fix story order
        for (int i = 0; i < filteredBundles.size(); i++) {
			CharBundle b = filteredBundles.get(i);

			ArrayList<CharStory> stories = (ArrayList<CharStory>) b.getStories();

			for (int j = 0; j < stories.size(); j++) {
				CharStory st = stories.get(j);

				// no last access, is this a newly added story?
				if (st != null && st.lastAccessTime == 0) {
					// Example: stored times 500, 0, 0 give a minimum of 0, so the unvisited
					// stories get -1 then -2, earlier bundles getting later times.
					st.lastAccessTime = --smallestLastAccessTime;
				}
			}
		}
        
        // fix access time for all owned bundles
        for (CharBundle b : bundles != null ? bundles : new ArrayList<CharBundle>()) {
			// Reaches owned bundles left out by the age gate filter; stories already given a time
			// are nonzero and are skipped.
			if (b != null && b.isOwned()) {
				ArrayList<CharStory> ownedStories = (ArrayList<CharStory>) b.getStories();
				for (CharStory st : ownedStories) {
					if (st != null && st.lastAccessTime == 0) {
						st.lastAccessTime = --smallestLastAccessTime;
					}
				}
			}
        }

		String tasksContent = new TasksDatabase(ctx).load();
		// Without tasks data no story is flagged, but the rest of prepare has already run.
		if(TextUtils.isEmpty(tasksContent)) {
			DefaultLogger.e(TAG,"Tasks shop data not found");
		}else {
			TaskJSONModel taskJsonModel;
			try {
				taskJsonModel = ContentJSONParser.parse(tasksContent);
				if(taskJsonModel != null && taskJsonModel.taskList != null) {
					for (TaskDetails taskDetail : taskJsonModel.taskList) {
						// The task's story id is a string and is parsed as an int to match the map
						// keys; tasks for unknown stories are ignored.
						CharStory currentStory = storiesMap.get(Integer.parseInt(taskDetail.storyId));
						if (currentStory != null) {
							currentStory.hasTask = true;
							currentStory.taskName = taskDetail.taskName;
						}
					}
				}
			} catch (JSONException ex) {
				DefaultLogger.e(TAG,"DatabaseLoadTask :: could not parse content json");
			}
		}
	}
	
}
