/*
 * Holds video records keyed by ID, per-category lists of public video IDs, and the last categories
 * query result. SearchVideoSource uses has, get and put to skip fetching videos already held. The
 * category lookups search the stored result each time they are called.
 */
package com.galsalio.sdk.video.loader;

import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.models.video.VideoCategoriesQueryResult;
import com.galsalio.sdk.models.video.VideoCategory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory storage for public video data.
 * Stores objects by ID in a map to avoid adding the same data twice, saving memory.
 */
public class VideoDataCache {

	private Map<String, VideoData> 			videos;
	private Map<String, List<String>> 		publicVideoIds;

	private VideoCategoriesQueryResult categories;

	public VideoDataCache()
	{
		videos = new HashMap<>();
		publicVideoIds = new HashMap<>();
	}

	public boolean has(String videoId) {
		return videos.containsKey(videoId);
	}

	public VideoData get(String videoId) {
		return videos.get(videoId);
	}

	public void put(VideoData vd) {
		// A record with an existing ID replaces the earlier one, so each ID maps to one object.
		videos.put(vd.getId(), vd);
	}

	public void put(Collection<VideoData> videoList) {
		for(VideoData vd : videoList) {
			put(vd);
		}
	}

	public List<VideoData> getPublicVideos(String categoryId) {
		List<VideoData> data = new ArrayList<>();
		if (publicVideoIds.containsKey(categoryId)){
			for (String videoId : publicVideoIds.get(categoryId)) {
				// Adds get's result as is, so an ID with no stored record puts a null in the list.
				data.add(get(videoId));
			}
		}
		return data;
	}

	public int getPublicVideoCount(String categoryId) {
		return (publicVideoIds.containsKey(categoryId) ? publicVideoIds.get(categoryId).size() : 0);
	}

	/**
	 * Returns the stored list itself, creating and registering an empty one on first use. Callers
	 * can fill it in place.
	 */
	public List<String> getPublicVideoIds(String categoryId) {
		List<String> videoIds;
		if(publicVideoIds.containsKey(categoryId)) {
			videoIds = publicVideoIds.get(categoryId);
		}
		else {
			videoIds = new ArrayList<>();
			publicVideoIds.put(categoryId, videoIds);
		}
		return videoIds;
	}

	public VideoCategoriesQueryResult getCategories() {
		return categories;
	}

	public void setCategories(VideoCategoriesQueryResult categories) {
		this.categories = categories;
	}

	public String getDefaultCategoryId() {
		// Null when no categories are stored or none is marked default.
		return (categories != null && categories.getDefaultCategory() != null ? categories.getDefaultCategory().id : null);
	}

	public String getPublishCategoryId() {
		String id = null;
		if(categories != null && categories.getCategories() != null) {
			for(VideoCategory cat : categories.getCategories()) {
				// The first category in list order with allowPublish wins.
				if(cat.allowPublish) {
					id = cat.id;
					break;
				}
			}
		}
		return id;
	}

    public VideoCategory getCategoryById(String categoryID) {
        if(categories != null && categories.getCategories() != null) {
            for(VideoCategory cat : categories.getCategories()) {
                if(cat.id.equals(categoryID)) {
                    return cat;
                }
            }
        }
        return null;
    }

	/**
	 * Drops the category's ID list and the stored record of each video it lists.
	 */
	public void clearPublicVideosByCategoryId(String id) {
		if(publicVideoIds.containsKey(id)) {
			for(String videoId : publicVideoIds.get(id)) {
				publicVideoIds.remove(id);
				videos.remove(videoId);
			}
		}
	}
}
